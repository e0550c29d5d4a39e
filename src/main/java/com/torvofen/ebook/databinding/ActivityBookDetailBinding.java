/*
 * Holds direct references to the views of the book detail screen layout so callers can reach them
 * without repeated lookups. Either inflate method builds the view tree from the layout resource
 * and hands it to bind, which finds each required child by id in a fixed order and builds the
 * instance. bind can also be called on a tree that already exists. The fields are set once in the
 * private constructor and never change, so one instance stays tied to the tree it was built from.
 */
package com.torvofen.ebook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvofen.ebook.R;

public final class ActivityBookDetailBinding implements ViewBinding {
  /**
   * Root of the tree. bind casts the passed view to LinearLayout, so the layout's top element must
   * be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView author;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView description;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final Button favBtn;

  @NonNull
  public final TextView formats;

  @NonNull
  public final Button mainBtn;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView title;

  private ActivityBookDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView author,
      @NonNull ImageView cover, @NonNull TextView description,
      @NonNull ProgressBar downloadProgress, @NonNull Button favBtn, @NonNull TextView formats,
      @NonNull Button mainBtn, @NonNull TextView meta, @NonNull TextView title) {
    this.rootView = rootView;
    this.author = author;
    this.cover = cover;
    this.description = description;
    this.downloadProgress = downloadProgress;
    this.favBtn = favBtn;
    this.formats = formats;
    this.mainBtn = mainBtn;
    this.meta = meta;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBookDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout parameters from, so the root's
    // container layout attributes are not applied, and the tree is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBookDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot set to false even when attaching, then adds the root itself. This
    // way the view handed to bind is always the layout's own root rather than the parent, while
    // the parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_book_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBookDetailBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are absent only the first, starting with
      // author, is named in the exception.
      id = R.id.author;
      TextView author = ViewBindings.findChildViewById(rootView, id);
      if (author == null) {
        break missingId;
      }

      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.downloadProgress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.favBtn;
      Button favBtn = ViewBindings.findChildViewById(rootView, id);
      if (favBtn == null) {
        break missingId;
      }

      id = R.id.formats;
      TextView formats = ViewBindings.findChildViewById(rootView, id);
      if (formats == null) {
        break missingId;
      }

      id = R.id.mainBtn;
      Button mainBtn = ViewBindings.findChildViewById(rootView, id);
      if (mainBtn == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivityBookDetailBinding((LinearLayout) rootView, author, cover, description,
          downloadProgress, favBtn, formats, mainBtn, meta, title);
    }
    // getResourceName turns the numeric id into a readable package:type/name string for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
