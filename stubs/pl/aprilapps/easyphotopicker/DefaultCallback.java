// Stand-in for the EasyImage library's DefaultCallback (not served by any registry): only the members this app calls.
package pl.aprilapps.easyphotopicker;

/** Callbacks with empty error and cancel handlers; subclasses supply onImagePicked. */
public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
