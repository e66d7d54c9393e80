// Stand-in for de.ralvavo.myofflinemap.Interfaces.PermissionResultListener (the maker's map library), written from its callers.
package de.ralvavo.myofflinemap.Interfaces;

public class PermissionResultListener {
    public interface PermissionListener {
        void onAccept();

        void onReject();
    }

    private static final PermissionResultListener instance = new PermissionResultListener();
    private PermissionListener listener;

    public static PermissionResultListener getInstance() {
        return instance;
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public PermissionListener getListener() {
        return listener;
    }
}
