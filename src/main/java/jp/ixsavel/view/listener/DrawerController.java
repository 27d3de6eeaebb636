package jp.ixsavel.view.listener;

/**
 * DrawerController
 *
 */
public interface DrawerController {

    /**
     * Toggle drawer
     */
    void toggle(boolean open);

    /**
     * Toggle drawer
     */
    void toggle();
}
