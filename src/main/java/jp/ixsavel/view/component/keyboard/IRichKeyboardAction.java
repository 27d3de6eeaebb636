/*
 * Callbacks the rich keyboard uses for camera, gallery and Twitter actions.
 */
package jp.ixsavel.view.component.keyboard;

/**
 * Action for keyboard.
 */
public interface IRichKeyboardAction {
    void requestCamera();
    void requestImageGallery();
    void requestVideoGallery();
    void tapTwitterButton(boolean twitterPost);
}
