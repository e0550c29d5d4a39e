/*
 * Gives typed access to the item_nav layout: a FrameLayout root holding navIcon, navLabel and the
 * navPill LinearLayout. bind resolves the three children by ID and throws NullPointerException
 * naming the first missing one. The inflate overloads only create the view tree and pass it to
 * bind.
 */
package com.torvofen.ebook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvofen.ebook.R;

public final class ItemNavBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView navIcon;

  @NonNull
  public final TextView navLabel;

  /**
   * navPill is the view MainScreensTest clicks to switch tabs and checks for the selected state.
   */
  @NonNull
  public final LinearLayout navPill;

  private ItemNavBinding(@NonNull FrameLayout rootView, @NonNull ImageView navIcon, @NonNull TextView navLabel, @NonNull LinearLayout navPill) {
    this.rootView = rootView;
    this.navIcon = navIcon;
    this.navLabel = navLabel;
    this.navPill = navPill;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the parent only supplies layout params; adding the view below
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNavBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so a break leaves it pointing at the child that was not
    // found.
    missingId: {
      id = R.id.navIcon;
      ImageView navIcon = ViewBindings.findChildViewById(rootView, id);
      if (navIcon == null) {
        break missingId;
      }

      id = R.id.navLabel;
      TextView navLabel = ViewBindings.findChildViewById(rootView, id);
      if (navLabel == null) {
        break missingId;
      }

      id = R.id.navPill;
      LinearLayout navPill = ViewBindings.findChildViewById(rootView, id);
      if (navPill == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new ItemNavBinding((FrameLayout) rootView, navIcon, navLabel, navPill);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
