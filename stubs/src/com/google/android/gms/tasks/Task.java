/*
 * Stand-in for Google Play services' Task, with only what the app calls: a finished result that
 * listeners receive at once. It is not Google's code.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
  private final T result;
  private final Exception failure;

  public Task(T result, Exception failure) {
    this.result = result;
    this.failure = failure;
  }

  public boolean isSuccessful() {
    return failure == null;
  }

  public T getResult() {
    if (failure != null) throw new IllegalStateException(failure);
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    listener.onComplete(this);
    return this;
  }
}
