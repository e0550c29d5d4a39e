/*
 * Binds the reader screen's layout to typed fields so callers reach its fourteen child views
 * without repeated lookups. Both inflate overloads build the tree from R.layout.activity_reader
 * and pass its root to bind. bind finds each child by id beneath that root and hands them all to
 * the private constructor. bind also accepts a tree built elsewhere, provided the root is a
 * FrameLayout holding every required id. An instance only holds view references and keeps no other
 * state.
 */
package com.torvofen.ebook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvofen.ebook.R;
import com.torvofen.ebook.ui.TtsPanelView;

public final class ActivityReaderBinding implements ViewBinding {
  /**
   * The view given to bind, cast to FrameLayout there; it is reachable only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field holds the descendant whose id has the same name. None is ever null,
   * because bind throws before the constructor runs if any lookup fails.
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
  public final TextView fontMinus;

  @NonNull
  public final TextView fontPlus;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final FrameLayout readerContainer;

  @NonNull
  public final TextView themeBtn;

  @NonNull
  public final TextView tocBtn;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView ttsBtn;

  @NonNull
  public final TtsPanelView ttsPanel;

  /**
   * Private, so bind is the only way to get an instance; it stores the views as given and checks
   * nothing itself.
   */
  private ActivityReaderBinding(@NonNull FrameLayout rootView, @NonNull TextView backBtn,
      @NonNull TextView bookTitle, @NonNull LinearLayout bottomArea,
      @NonNull LinearLayout bottomBar, @NonNull TextView fontMinus, @NonNull TextView fontPlus,
      @NonNull LinearLayout loading, @NonNull TextView progressText,
      @NonNull FrameLayout readerContainer, @NonNull TextView themeBtn, @NonNull TextView tocBtn,
      @NonNull LinearLayout topBar, @NonNull TextView ttsBtn, @NonNull TtsPanelView ttsPanel) {
    this.rootView = rootView;
    this.backBtn = backBtn;
    this.bookTitle = bookTitle;
    this.bottomArea = bottomArea;
    this.bottomBar = bottomBar;
    this.fontMinus = fontMinus;
    this.fontPlus = fontPlus;
    this.loading = loading;
    this.progressText = progressText;
    this.readerContainer = readerContainer;
    this.themeBtn = themeBtn;
    this.tocBtn = tocBtn;
    this.topBar = topBar;
    this.ttsBtn = ttsBtn;
    this.ttsPanel = ttsPanel;
  }

  /**
   * Returns FrameLayout, narrower than the ViewBinding signature, so callers get FrameLayout
   * methods without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attach returns a detached root, whose layout params are not taken from
    // any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching. A given parent then only supplies layout params, and the
    // inflater returns the new root rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or this throws NullPointerException.
      parent.addView(root);
    }
    // Runs after any attach, so a failed lookup throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the labeled block on the first missing view, keeping its id.
    int id;
    // Ids are checked in the order below, so when several are absent the message names the
    // earliest, e.g. backBtn before ttsPanel.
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

      id = R.id.readerContainer;
      FrameLayout readerContainer = ViewBindings.findChildViewById(rootView, id);
      if (readerContainer == null) {
        break missingId;
      }

      id = R.id.themeBtn;
      TextView themeBtn = ViewBindings.findChildViewById(rootView, id);
      if (themeBtn == null) {
        break missingId;
      }

      id = R.id.tocBtn;
      TextView tocBtn = ViewBindings.findChildViewById(rootView, id);
      if (tocBtn == null) {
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

      // Reached only once all fourteen lookups succeed; the cast still throws ClassCastException
      // if the root is not a FrameLayout.
      return new ActivityReaderBinding((FrameLayout) rootView, backBtn, bookTitle, bottomArea,
          bottomBar, fontMinus, fontPlus, loading, progressText, readerContainer, themeBtn, tocBtn,
          topBar, ttsBtn, ttsPanel);
    }
    // Turns the int id into its full package:type/entry name, so a layout lacking bookTitle gives
    // a message ending in id/bookTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
