package com.seldetor.ui.view;

import java.util.List;

public interface MultiSelectable<T> {

    /**
     * Enters multiple-item selection mode.
     */
    public void enterMultiMode();

    /**
     * Exits multiple-item selection mode.
     */
    public void exitMultiMode();

    /**
     * Sets the checked state of the specified position.
     *
     * @param position
     *        The item position to check
     * @param value
     *        The new item state
     */
    public void setChecked(int position, boolean value);

    /**
     * Returns the checked state of the specified position.
     *
     * @param position
     *        The item position to query
     * @return The item checked state
     */
    public boolean isChecked(int position);

    /**
     * Flips the checked state of the given position.
     */
    public void toggleChecked(int position);

    /**
     * Returns the checked items in list order.
     */
    public List<T> getCheckedItems();

    public int getCheckedItemCount();

    /**
     * Checks every position that can hold a selection.
     */
    public void selectAll();

    /**
     * Clears all checked positions without leaving multi mode.
     */
    public void selectNone();

    /**
     * Whether multiple-item selection mode is enabled.
     */
    public boolean isMultiMode();
}
