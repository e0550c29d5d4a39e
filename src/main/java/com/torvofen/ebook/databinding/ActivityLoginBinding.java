/*
 * Gives typed access to the login screen's input fields, captcha image, button and tip text.
 * inflate builds the tree from the login layout and passes it to bind, which looks up the six
 * required children in a fixed order and fails on the first one that is absent. The resulting
 * instance keeps fixed references to that tree.
 */
package com.torvofen.ebook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvofen.ebook.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The layout's top element must be a ScrollView, because bind casts the passed root to that
   * type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText captcha;

  @NonNull
  public final ImageView captchaImg;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final EditText password;

  @NonNull
  public final TextView tip;

  @NonNull
  public final EditText username;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull EditText captcha,
      @NonNull ImageView captchaImg, @NonNull Button loginBtn, @NonNull EditText password,
      @NonNull TextView tip, @NonNull EditText username) {
    this.rootView = rootView;
    this.captcha = captcha;
    this.captchaImg = captchaImg;
    this.loginBtn = loginBtn;
    this.password = password;
    this.tip = tip;
    this.username = username;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand after inflation, so the returned root is the layout's own
    // ScrollView even when a parent is given.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // The generic lookup casts each found view to the declared local type. A view with the right
      // id but a different class therefore throws ClassCastException here instead of returning
      // null.
      id = R.id.captcha;
      EditText captcha = ViewBindings.findChildViewById(rootView, id);
      if (captcha == null) {
        break missingId;
      }

      id = R.id.captchaImg;
      ImageView captchaImg = ViewBindings.findChildViewById(rootView, id);
      if (captchaImg == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.tip;
      TextView tip = ViewBindings.findChildViewById(rootView, id);
      if (tip == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // Built only after all six lookups returned a view, so no field of the instance is ever
      // null.
      return new ActivityLoginBinding((ScrollView) rootView, captcha, captchaImg, loginBtn,
          password, tip, username);
    }
    // Missing views are reported as a NullPointerException, not as a resource error, naming the
    // first absent id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
