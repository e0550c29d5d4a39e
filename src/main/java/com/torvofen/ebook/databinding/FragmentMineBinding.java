/*
 * Binds the account screen's layout to typed fields: login, mimoKey and update buttons plus text
 * views for user, quota, key, version and vip status. The inflate overloads build the tree from
 * R.layout.fragment_mine and pass its root to bind. bind looks up each of the eight views by id
 * under a LinearLayout root and hands them to the private constructor.
 */
package com.torvofen.ebook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvofen.ebook.R;

public final class FragmentMineBinding implements ViewBinding {
  /**
   * The root passed to bind, cast to LinearLayout; available via getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view is the descendant with the matching id. None is null after construction,
   * because bind throws first on any missing view.
   */
  @NonNull
  public final Button loginBtn;

  @NonNull
  public final Button mimoKeyBtn;

  @NonNull
  public final TextView mimoKeyStatus;

  @NonNull
  public final TextView quota;

  @NonNull
  public final TextView ttsQuota;

  @NonNull
  public final Button updateBtn;

  @NonNull
  public final TextView username;

  @NonNull
  public final TextView versionStatus;

  @NonNull
  public final TextView vipStatus;

  /**
   * Private: instances come only from bind, which has already found every view.
   */
  private FragmentMineBinding(@NonNull LinearLayout rootView, @NonNull Button loginBtn,
      @NonNull Button mimoKeyBtn, @NonNull TextView mimoKeyStatus, @NonNull TextView quota, @NonNull TextView ttsQuota,
      @NonNull Button updateBtn, @NonNull TextView username, @NonNull TextView versionStatus,
      @NonNull TextView vipStatus) {
    this.rootView = rootView;
    this.loginBtn = loginBtn;
    this.mimoKeyBtn = mimoKeyBtn;
    this.mimoKeyStatus = mimoKeyStatus;
    this.quota = quota;
    this.ttsQuota = ttsQuota;
    this.updateBtn = updateBtn;
    this.username = username;
    this.versionStatus = versionStatus;
    this.vipStatus = vipStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is off during inflation, so the call returns the new root and a given parent only
    // provides layout params.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the labeled block on the first missing view, keeping its id.
    int id;
    // Views are checked in the order below. Without loginBtn and vipStatus, for example, the error
    // names loginBtn.
    missingId: {
      id = R.id.loginBtn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.mimoKeyBtn;
      Button mimoKeyBtn = ViewBindings.findChildViewById(rootView, id);
      if (mimoKeyBtn == null) {
        break missingId;
      }

      id = R.id.mimoKeyStatus;
      TextView mimoKeyStatus = ViewBindings.findChildViewById(rootView, id);
      if (mimoKeyStatus == null) {
        break missingId;
      }

      id = R.id.quota;
      TextView quota = ViewBindings.findChildViewById(rootView, id);
      if (quota == null) {
        break missingId;
      }

      id = R.id.updateBtn;
      Button updateBtn = ViewBindings.findChildViewById(rootView, id);
      if (updateBtn == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.versionStatus;
      TextView versionStatus = ViewBindings.findChildViewById(rootView, id);
      if (versionStatus == null) {
        break missingId;
      }

      id = R.id.ttsQuota;
      TextView ttsQuota = ViewBindings.findChildViewById(rootView, id);
      if (ttsQuota == null) {
        break missingId;
      }

      id = R.id.vipStatus;
      TextView vipStatus = ViewBindings.findChildViewById(rootView, id);
      if (vipStatus == null) {
        break missingId;
      }

      // Reached once all eight lookups succeed; the LinearLayout cast throws ClassCastException
      // for any other root type.
      return new FragmentMineBinding((LinearLayout) rootView, loginBtn, mimoKeyBtn, mimoKeyStatus,
          quota, ttsQuota, updateBtn, username, versionStatus, vipStatus);
    }
    // Maps the id to its package:type/entry name, so a missing quota view yields a message ending
    // in id/quota.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
