package app.dialog;

public interface ListDialogCallback {
    /**
     * Receives the adapter position of the tapped item.
     */
    void onItemClick(int position);

    /**
     * Called from onStart when the list holds no items.
     */
    void onListEmpty();
}
