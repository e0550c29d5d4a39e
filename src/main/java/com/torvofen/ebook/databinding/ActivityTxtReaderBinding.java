/*
 * Binds the plain-text reader layout to typed fields, giving callers its fourteen child views,
 * including the content TextView and its scroll container. Each inflate overload builds the tree
 * from R.layout.activity_txt_reader and hands the root to bind. bind resolves every child by id
 * beneath the root and passes them to the private constructor. bind works on any existing tree
 * whose root is a FrameLayout containing all the required ids. Instances hold only view
 * references.
 */
package com.torvofen.ebook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvofen.ebook.R;
import com.torvofen.ebook.ui.TtsPanelView;

public final class ActivityTxtReaderBinding implements ViewBinding {
  /**
   * Root passed to bind after a cast to FrameLayout; exposed only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public view is the descendant found under its matching id. All are non-null once built,
   * since bind throws before construction when one is missing.
   */
  @NonNull
  public final TextView backBtn;

  @NonNull
  public final TextView bookTitle;

  @NonNull
  public final LinearLayout bottomArea;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView fontMinus;

  @NonNull
  public final TextView fontPlus;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView themeBtn;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView ttsBtn;

  @NonNull
  public final TtsPanelView ttsPanel;

  /**
   * Private: instances come only from bind, and the constructor just stores what it receives.
   */
  private ActivityTxtReaderBinding(@NonNull FrameLayout rootView, @NonNull TextView backBtn,
      @NonNull TextView bookTitle, @NonNull LinearLayout bottomArea,
      @NonNull LinearLayout bottomBar, @NonNull TextView content, @NonNull TextView fontMinus,
      @NonNull TextView fontPlus, @NonNull LinearLayout loading, @NonNull TextView progressText,
      @NonNull ScrollView scroll, @NonNull TextView themeBtn, @NonNull LinearLayout topBar,
      @NonNull TextView ttsBtn, @NonNull TtsPanelView ttsPanel) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.bookTitle = bookTitle;
    this.bottomArea = bottomArea;
    this.bottomBar = bottomBar;
    this.content = content;
    this.fontMinus = fontMinus;
    this.fontPlus = fontPlus;
    this.loading = loading;
    this.progressText = progressText;
    this.scroll = scroll;
    this.themeBtn = themeBtn;
    this.topBar = topBar;
    this.ttsBtn = ttsBtn;
    this.ttsPanel = ttsPanel;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, sparing callers a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTxtReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the root is returned detached, without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTxtReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach off even when a parent is given. The parent then only provides layout
    // params, and the call returns the inflated root instead of the parent.
    View root = inflater.inflate(R.layout.activity_txt_reader, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise this throws
      // NullPointerException.
      parent.addView(root);
    }
    // Binding happens after the optional attach, so a missing id throws after the root is already
    // in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityTxtReaderBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the labeled block on the first missing view, keeping its id.
    int id;
    // Lookups follow the order below. With content and scroll both absent, for example, the error
    // names content.
    missingId: {
      id = R.id.backBtn;
      TextView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.bookTitle;
      TextView bookTitle = ViewBindings.findChildViewById(rootView, id);
      if (bookTitle == null) {
        break missingId;
      }

      id = R.id.bottomArea;
      LinearLayout bottomArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomArea == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.fontMinus;
      TextView fontMinus = ViewBindings.findChildViewById(rootView, id);
      if (fontMinus == null) {
        break missingId;
      }

      id = R.id.fontPlus;
      TextView fontPlus = ViewBindings.findChildViewById(rootView, id);
      if (fontPlus == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.themeBtn;
      TextView themeBtn = ViewBindings.findChildViewById(rootView, id);
      if (themeBtn == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.ttsBtn;
      TextView ttsBtn = ViewBindings.findChildViewById(rootView, id);
      if (ttsBtn == null) {
        break missingId;
      }

      id = R.id.ttsPanel;
      TtsPanelView ttsPanel = ViewBindings.findChildViewById(rootView, id);
      if (ttsPanel == null) {
        break missingId;
      }

      // Only reached when all fourteen views exist; the FrameLayout cast throws ClassCastException
      // if the root has another type.
      return new ActivityTxtReaderBinding((FrameLayout) rootView, backBtn, bookTitle, bottomArea,
          bottomBar, content, fontMinus, fontPlus, loading, progressText, scroll, themeBtn, topBar,
          ttsBtn, ttsPanel);
    }
    // Converts the numeric id to its package:type/entry name. A missing scroll view yields a
    // message ending in id/scroll.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
