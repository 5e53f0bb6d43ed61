/*
 * Shows recommended apps as a paged banner of promoted apps above a scrolling list, and both are
 * fed by one paged web request. request() asks for PAGE_SIZE entries starting at startPosition.
 * Each result appends list entries to downloadApks and banner entries to promoApks, then rebuilds
 * the banner pages and dot indicators when new promoted entries arrive. It then advances the
 * offset and sets the footer to "more", or hides or removes it. Each banner page shows two
 * promoted apps, and tapping any app first tries Tool.openApp; if that returns false, the app's
 * download link is opened, with a confirmation first when not on Wi-Fi.
 */
package com.cyveren.ingredientspedia;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.ingredientspedia.bean.ApkBeanList;
import com.cyveren.ingredientspedia.common.Common;
import com.cyveren.ingredientspedia.widget.NetWorkView;
import com.cyveren.ingredientspedia.widget.TitleBar;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;
import com.cyveren.webapi.bean.Bean;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 推荐应用展示界面
 */
public class RecommendAppsActivity extends BaseActivity {
    /**
     * Offset of the next page to request. It advances by PAGE_SIZE only after a successful result,
     * so a failed request is retried at the same offset.
     */
    private int startPosition = 0;

    /**
     * Entries requested per call; a result whose count of list entries differs from this is taken
     * as the last page.
     */
    private final int PAGE_SIZE = 15;

    private MyPagerAdapter myPagerAdapter;

    private BaseAdapter appAdapter;

    private ViewPager viewPager;

    private ListView listView;

    /**
     * Promoted entries for the banner, accumulated across every page and shown two per banner page
     * in order.
     */
    private ArrayList<ApkBeanList.ApkBean> promoApks = new ArrayList<ApkBeanList.ApkBean>();

    /**
     * Entries backing the list adapter, appended page by page.
     */
    private ArrayList<ApkBeanList.ApkBean> downloadApks = new ArrayList<ApkBeanList.ApkBean>();

    public NetWorkView footer;

    /**
     * One dot per banner page, in page order; filled only when there are at least two pages.
     */
    private ArrayList<ImageView> pointViews = new ArrayList<ImageView>();

    /**
     * Banner pages rebuilt by initPages, one per pair of promoApks entries.
     */
    private ArrayList<AppImageView> listPages = new ArrayList<AppImageView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_recommend_apps);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView centerView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        centerView.setText("推荐应用");
        titleBar.addCenterView(centerView);
        TextView leftView = (TextView) View.inflate(context, R.layout.v_title_left_button, null);
        titleBar.addLeftView(leftView);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        initUI();
        viewPager = (ViewPager) findViewById(R.id.app_view_pager);
        // 广告位宽高比为2:1
        int height = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels * 140 / 2 / 280;
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
        myPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(myPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // Highlights the dot whose index matches the selected page; when initNavigation
                // built no dots, the loop does nothing.
                for (int i = 0; i < pointViews.size(); i++) {
                    ImageView imgView = pointViews.get(i);
                    if (i == index)
                        imgView.setImageResource(R.drawable.recommend_app_point_focus);
                    else
                        imgView.setImageResource(R.drawable.recommend_app_point);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        viewPager.setCurrentItem(0);

        // The first page is requested only after both adapters exist, because the result callback
        // notifies both of them.
        request();
    }

    private void initUI() {
        // The list adapter reads downloadApks directly, so it must be notified after each append;
        // getItem and getItemId are not used for content.
        appAdapter = new BaseAdapter() {
            @Override
            public Object getItem(int positon) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public int getCount() {
                return downloadApks.size();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                AppViewHolder holder;
                // Rows are inflated once and then recycled; the holder, including its own image
                // loader, travels with the row view through its tag.
                if (convertView == null) {
                    convertView = View.inflate(getApplicationContext(), R.layout.v_app_list_item, null);
                    holder = new AppViewHolder();
                    convertView.setTag(holder);
                    holder.appName = (TextView) convertView.findViewById(R.id.app_name);
                    holder.appImage = (ImageView) convertView.findViewById(R.id.app_image);
                    holder.imageViewHolder = new ImageViewHolder(context);
                    holder.introducTextView = (TextView) convertView.findViewById(R.id.app_introduction);
                    holder.downloadButton = (Button) convertView.findViewById(R.id.app_btndownload);
                } else {
                    holder = (AppViewHolder) convertView.getTag();
                }
                final ApkBeanList.ApkBean apkBean = downloadApks.get(position);
                holder.appName.setText(apkBean.name);
                holder.introducTextView.setText(apkBean.content);
                // Shows the icon_bg placeholder until the icon URL loads into this row's image
                // view.
                holder.imageViewHolder.request(holder.appImage, R.drawable.icon_bg, apkBean.icon);
                // A fresh listener is set on each bind, so a recycled button always acts on the
                // entry now at this position.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // 打开或下载应用
                        if (!Tool.openApp(context, apkBean.app_open_url)) {
                            // Reached only when the app could not be opened. Off Wi-Fi the user
                            // must confirm the download first; on Wi-Fi the download link opens
                            // straight away.
                            if (!Common.isWifi(getApplicationContext())) {
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The stored URL is trimmed before parsing, and the view
                                        // intent hands it to whatever handles the link.
                                        Uri uri = Uri.parse(downloadApks.get(position).download_url.trim());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                };

                                Common.builder(context).setTitle("提示").setMessage("确认下载" + downloadApks.get(position).name + "？")
                                        .setNegativeButton("取消", null).setPositiveButton("确定", listener).show();
                            } else {
                                Uri uri = Uri.parse(downloadApks.get(position).download_url.trim());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }
                    }
                });
                return convertView;
            }
        };

        listView = (ListView) findViewById(R.id.app_list);
        // The footer starts in the "more" state and calls request() when tapped, so after a
        // network failure the same offset is asked for again.
        footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
        footer.showMoreItem();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
            @Override
            public void onClick(View v) {
                request();
            }
        });
        listView.addFooterView(footer);
        listView.setAdapter(appAdapter);
    }

    /**
     * 初始化ViewPager的page
     */
    private void initPages() {
        // With no promoted entries the banner and its dot row are hidden; otherwise the pages are
        // rebuilt from scratch for the whole promoApks list.
        if (promoApks.size() == 0) {
            viewPager.setVisibility(View.GONE);
            findViewById(R.id.app_navigation_container).setVisibility(View.GONE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            findViewById(R.id.app_navigation_container).setVisibility(View.VISIBLE);
            // 每个page拥有2个ApkBean，一个ApkBean对应一个图片而已
            listPages.clear();
            // One page per pair, rounding up: 5 entries give pages at i = 0, 2 and 4, so three
            // pages, the last with only a left image.
            for (int i = 0; i < promoApks.size(); i += 2) {
                AppImageView appImageView = new AppImageView();
                listPages.add(appImageView);
            }
        }
        // Dots are refreshed after the page list changes so their count matches the pages.
        initNavigation();
    }

    private void initNavigation() {
        // A single page gets no dots. With two or more, the container is emptied and one dot per
        // page is added, the first one focused.
        if (listPages.size() >= 2) {
            // append navigation view
            LinearLayout navigationContainer = (LinearLayout) findViewById(R.id.app_navigation_container);
            // clear container
            navigationContainer.removeAllViews();
            pointViews.clear();
            for (int i = 0; i < listPages.size(); i++) {
                LinearLayout view = (LinearLayout) View.inflate(getApplicationContext(),
                        R.layout.v_recommend_page_navigation_item, null);
                ImageView imgView = (ImageView) view.findViewById(R.id.home_navigation_item_image);
                if (i == 0) {
                    imgView.setImageResource(R.drawable.recommend_app_point_focus);
                } else {
                    imgView.setImageResource(R.drawable.recommend_app_point);
                }
                pointViews.add(imgView);
                navigationContainer.addView(view);
            }
        }
    }

    private void request() {
        // An earlier short or empty page may have removed the footer, so it is put back before
        // showing progress.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footer);
        }
        footer.showProgress();
        listView.setVisibility(View.VISIBLE);
        // Requests PAGE_SIZE entries from startPosition; both callbacks post their work with
        // runOnUiThread before touching views.
        Protocol p = WebAPI.getExchangeApkBean(getApplicationContext(), startPosition, PAGE_SIZE);
        p.startTrans(new Protocol.OnJsonProtocolResult(ApkBeanList.class) {
            @Override
            public void onResult(final Bean o) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApkBeanList list = (ApkBeanList) o;
                        downloadApks.addAll(list.beans);
                        promoApks.addAll(list.promoBeans);
                        // The banner is rebuilt only when this page brought new promoted entries,
                        // and the rebuild covers every promoted entry gathered so far.
                        if (list.promoBeans.size() != 0) {
                            initPages();
                        }
                        startPosition += PAGE_SIZE;
                        // If nothing is loaded at all, the list is hidden. A page shorter than
                        // PAGE_SIZE, for example 7 entries, is the last one and drops the footer.
                        // Exactly 15 keeps "more", so the next tap asks from offset 15, then 30,
                        // and so on.
                        if (downloadApks.isEmpty()) {
                            listView.setVisibility(View.GONE);
                            listView.removeFooterView(footer);
                        } else if (list.beans.size() != PAGE_SIZE) {
                            listView.removeFooterView(footer);
                        } else {
                            footer.showMoreItem();
                        }
                        // Both adapters read the shared lists directly, so they are notified after
                        // every change.
                        myPagerAdapter.notifyDataSetChanged();
                        appAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On an IOException loaded pages stay and the footer offers "more" again;
                        // with nothing loaded the list and footer are removed.
                        if (e instanceof IOException) {
                            if (downloadApks.isEmpty()) {
                                listView.setVisibility(View.GONE);
                                listView.removeFooterView(footer);
                            } else {
                                footer.showMoreItem();
                            }

                            Toast.makeText(getApplicationContext(), getString(R.string.IOExceptionPoint),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // For failures other than IOException, an empty list is hidden but
                            // keeps its footer; if rows are loaded they stay and the footer is
                            // removed, so no further page is offered.
                            if (downloadApks.isEmpty()) {
                                listView.setVisibility(View.GONE);
                            } else {
                                listView.removeFooterView(footer);
                            }
                        }
                        new MyPagerAdapter().notifyDataSetChanged();
                        appAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Pages come from listPages. The page view itself is the key object returned to the pager,
     * which is why isViewFromObject compares identity.
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return listPages.size();
        }

        @Override
        public int getShowChildEdgeWidth() {
            return 0;
        }

        @Override
        public int getChildrenSpace() {
            return 13;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Binding happens on each instantiation: the page's two images are requested for
            // entries 2 * position and 2 * position + 1.
            AppImageView appImageView = listPages.get(position);
            appImageView.request(position);
            View pageView = appImageView.pageView;
            ((ViewPager) container).addView(pageView, 0);
            return pageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Positions not backed by listPages are skipped so the lookup cannot go out of range.
            if (position < listPages.size()) {
                AppImageView appImageView = listPages.get(position);
                ((ViewPager) container).removeView(appImageView.pageView);
                appImageView.free(position);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public void startUpdate(View arg0) {

        }

        @Override
        public void finishUpdate(View arg0) {

        }
    }

    /**
     * Any exception thrown while the superclass saves state is printed and swallowed instead of
     * ending the activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached row views for the list adapter, kept in the row's tag.
     */
    private class AppViewHolder {
        private Button downloadButton;

        private ImageView appImage;

        private TextView appName;

        private TextView introducTextView;

        private ImageViewHolder imageViewHolder;
    }

    /**
     * One banner page: an inflated layout with a left and a right image, each with its own loader,
     * filled by request for a pair of promoApks entries.
     */
    private class AppImageView {
        private View pageView;
        private ImageView appImageLeft;
        private ImageView appImageRight;
        private ImageViewHolder imageViewHolderLeft;
        private ImageViewHolder imageViewHolderRight;

        private AppImageView() {
            pageView = View.inflate(getApplicationContext(), R.layout.v_recommend_apps_header, null);
            pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            appImageLeft = (ImageView) pageView.findViewById(R.id.app_viewpager_image_left);
            appImageRight = (ImageView) pageView.findViewById(R.id.app_viewpager_image_right);
            imageViewHolderLeft = new ImageViewHolder(getApplicationContext());
            imageViewHolderRight = new ImageViewHolder(getApplicationContext());
        }

        /**
         * Follows the same open-or-download flow as the list's button, for a promoted entry given
         * by its index in promoApks; only the confirmation wording differs.
         */
        private void openOrDownload(final int index) {
            final ApkBeanList.ApkBean apkBean = promoApks.get(index);
            // 启动应用
            if (!Tool.openApp(context, apkBean.app_open_url)) {
                // 下载应用
                if (!Common.isWifi(getApplicationContext())) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(promoApks.get(index).download_url.trim());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    };

                    Common.builder(context).setTitle("提示").setMessage("确认安装" + promoApks.get(index).name + "？")
                            .setNegativeButton("取消", null).setPositiveButton("确定", listener).show();
                } else {
                    Uri uri = Uri.parse(promoApks.get(index).download_url.trim());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        }

        private void request(int position) {
            // Maps page position to entry index: page 2 shows entries 4 and 5. With 5 promoted
            // entries, entry 5 does not exist, so the right image gets no picture and no click
            // handler.
            final int index = position * 2;
            // An entry with an empty icon is skipped as well, leaving that side blank and not
            // clickable.
            if (index < promoApks.size() && !Tools.isEmptyString(promoApks.get(index).icon)) {
                imageViewHolderLeft.request(appImageLeft, R.drawable.transparent, promoApks.get(index).icon);
                appImageLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOrDownload(index);
                    }
                });
            }
            if (index + 1 < promoApks.size() && !Tools.isEmptyString(promoApks.get(index + 1).icon)) {
                imageViewHolderRight.request(appImageRight, R.drawable.transparent, promoApks.get(index + 1).icon);
                appImageRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOrDownload(index + 1);
                    }
                });
            }
        }

        private void free(int position) {
        }
    }

    /**
     * Empties both entry lists; the adapters are not notified here, and startPosition keeps its
     * value.
     */
    @Override
    public void free() {
        downloadApks.clear();
        promoApks.clear();
    }
}
