/*
 * Callback whose success and failure hooks do nothing; subclasses override what they need.
 */
package se.mimerel.cloudqr.services;

public class Result<T> {

    public void onSuccess(T response) {
    }

    public void onFailure(CarehoodError error) {
    }
}
