/*
 * Arranges categories into rows of at most num entries each, as in a grid. addCategorys appends:
 * it first tops up the last row and then splits the rest into new rows. remove and add edit the
 * flat order and then rebuild the rows, so the rows reflow after every change. Both replace the
 * lineCategoryBeans list with a new one, so a caller holding the old list reference does not see
 * the result.
 */
package com.cyveren.ingredientspedia.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

public class ListLineCategoryBeans extends Bean {

    private static final long serialVersionUID = 2170800367368091619L;

    public ArrayList<ListLineCategoryBean> lineCategoryBeans = new ArrayList<ListLineCategoryBean>();

    /**
     * Row width, fixed at construction. When rows change only through these methods, every row but
     * the last holds exactly num categories.
     */
    private int num;

    public ListLineCategoryBeans(int num) {
        this.num = num;
    }

    /**
     * Example with num 3, last row [A] and input [B,C,D,E]: B and C fill the row to [A,B,C], start
     * becomes 2, and the loop below makes the row [D,E]. If the last row is already full, the loop
     * breaks at once with start 0.
     */
    public void addCategorys(ArrayList<CategoryList.Category> categorys) {
        int start = 0;
        if (lineCategoryBeans.size() > 0) {
            ListLineCategoryBean lineCategoryBean = lineCategoryBeans.get(lineCategoryBeans.size() - 1);
            for (int i = 0; i < categorys.size(); i++) {
                if (lineCategoryBean.categorys.size() == num) {
                    break;
                }
                lineCategoryBean.categorys.add(categorys.get(i));
                start++;
            }
        }
        int count = categorys.size();
        // Steps num at a time from the first category not used for the top-up; the inner check
        // keeps a short final chunk from reading past the end.
        for (int i = start; i < count; i += num) {
            ListLineCategoryBean bean = new ListLineCategoryBean();
            for (int j = 0; j < num; j++) {
                if (i + j < count) {
                    bean.categorys.add(categorys.get(i + j));
                }
            }
            lineCategoryBeans.add(bean);
        }
    }

    /**
     * Rows before the match are kept as they are. The row holding the match, and every row after
     * it, are dissolved into tempCategorys, and addCategorys rebuilds them. Example with num 3,
     * rows [A,B,C][D,E,F][G], remove E: row 0 is kept, tempCategorys is [D,F,G], and the result is
     * [A,B,C][D,F,G]. If no id matches, every row is kept and nothing is added.
     */
    public void remove(CategoryList.Category category) {
        ArrayList<ListLineCategoryBean> tempLineCategoryBeans = new ArrayList<ListLineCategoryBean>();
        ArrayList<CategoryList.Category> tempCategorys = new ArrayList<CategoryList.Category>();

        boolean removeFlag = false;
        int lineSize = lineCategoryBeans.size();
        ListLineCategoryBean lineCategoryBean;
        for (int i = 0; i < lineSize; i++) {
            lineCategoryBean = lineCategoryBeans.get(i);
            for (int j = 0; j < lineCategoryBean.categorys.size(); j++) {
                if (removeFlag) {
                    tempCategorys.add(lineCategoryBean.categorys.get(j));
                } else {
                    if (category.id == lineCategoryBean.categorys.get(j).id) {
                        lineCategoryBean.categorys.remove(j);
                        if (j != 0) {
                            j--;
                        }
                        // Together with the loop's i++, this revisits the same row while
                        // removeFlag is set, so the entries left in it, including those before the
                        // removed one, go into tempCategorys.
                        i--;
                        removeFlag = true;
                        break;
                    }
                }
            }
            // Once the match is found, no later row is kept; all their entries were collected
            // above.
            if (!removeFlag) {
                tempLineCategoryBeans.add(lineCategoryBean);
            }
        }

        lineCategoryBeans = tempLineCategoryBeans;
        addCategorys(tempCategorys);
    }

    /**
     * Puts the category at the very front and reflows all rows. Example with num 3, rows
     * [A,B,C][D], add X: flat list [A,B,C,D], first row [X,A,B], start 2, then [C,D]. Ids are not
     * checked, so adding a category already present gives two entries.
     */
    public void add(CategoryList.Category category) {
        ArrayList<ListLineCategoryBean> tempLineCategoryBeans = new ArrayList<ListLineCategoryBean>();
        ArrayList<CategoryList.Category> tempCategorys = new ArrayList<CategoryList.Category>();

        int lineSize = lineCategoryBeans.size();
        for (int i = 0; i < lineSize; i++) {
            tempCategorys.addAll(lineCategoryBeans.get(i).categorys);
        }
        int start = 0;
        ListLineCategoryBean bean = new ListLineCategoryBean();
        bean.categorys.add(category);
        for (int i = 0; i < tempCategorys.size(); i++) {
            if (bean.categorys.size() == num) {
                break;
            }
            bean.categorys.add(tempCategorys.get(i));
            start++;
        }
        tempLineCategoryBeans.add(bean);
        int count = tempCategorys.size();
        for (int i = start; i < count; i += num) {
            ListLineCategoryBean categoryBean = new ListLineCategoryBean();
            for (int j = 0; j < num; j++) {
                if (i + j < count) {
                    categoryBean.categorys.add(tempCategorys.get(i + j));
                }
            }
            tempLineCategoryBeans.add(categoryBean);
        }
        lineCategoryBeans = tempLineCategoryBeans;
    }

    /**
     * A single row. It is a plain holder, not a Bean, so it has no parse hook.
     */
    public static class ListLineCategoryBean {
        public ArrayList<CategoryList.Category> categorys;

        public ListLineCategoryBean() {
            categorys = new ArrayList<CategoryList.Category>();
        }
    }
}
