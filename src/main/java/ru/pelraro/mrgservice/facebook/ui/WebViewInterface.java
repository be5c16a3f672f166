/*
 * Lets controllers close their host dialog without depending on its concrete type.
 */
package ru.pelraro.mrgservice.facebook.ui;

public interface WebViewInterface {
  void dismiss();
}
