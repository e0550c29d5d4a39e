/*
 * Binds the main screen's layout: a content container, two layout rows and four navigation
 * entries. Plain views are looked up by id, while each navigation entry is found as a generic View
 * and wrapped with ItemNavBinding.bind. The instance therefore exposes those entries as nested
 * bindings rather than raw views. inflate creates the tree and delegates to bind, and lookups stop
 * at the first missing id.
 */
package com.torvofen.ebook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvofen.ebook.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout container;

  /**
   * Nested binding built from the child found under the navBooks id. The other three nav fields
   * are built the same way.
   */
  @NonNull
  public final ItemNavBinding navBooks;

  @NonNull
  public final LinearLayout navContainer;

  @NonNull
  public final ItemNavBinding navDownloads;

  @NonNull
  public final ItemNavBinding navFavorites;

  @NonNull
  public final ItemNavBinding navMine;

  @NonNull
  public final LinearLayout navRow;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout container,
      @NonNull ItemNavBinding navBooks, @NonNull LinearLayout navContainer,
      @NonNull ItemNavBinding navDownloads, @NonNull ItemNavBinding navFavorites,
      @NonNull ItemNavBinding navMine, @NonNull LinearLayout navRow) {
    this.rootView = rootView;
    this.container = container;
    this.navBooks = navBooks;
    this.navContainer = navContainer;
    this.navDownloads = navDownloads;
    this.navFavorites = navFavorites;
    this.navMine = navMine;
    this.navRow = navRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters. The root is added to it separately when
    // attachToParent is set.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.navBooks;
      // Looked up as a plain View because it is handed to ItemNavBinding.bind instead of being
      // stored directly.
      View navBooks = ViewBindings.findChildViewById(rootView, id);
      if (navBooks == null) {
        break missingId;
      }
      // Wrapped right after its own null check, so the nested bind only ever receives a view that
      // exists. Any exception it throws propagates, and the remaining lookups never run.
      ItemNavBinding binding_navBooks = ItemNavBinding.bind(navBooks);

      id = R.id.navContainer;
      LinearLayout navContainer = ViewBindings.findChildViewById(rootView, id);
      if (navContainer == null) {
        break missingId;
      }

      id = R.id.navDownloads;
      View navDownloads = ViewBindings.findChildViewById(rootView, id);
      if (navDownloads == null) {
        break missingId;
      }
      ItemNavBinding binding_navDownloads = ItemNavBinding.bind(navDownloads);

      id = R.id.navFavorites;
      View navFavorites = ViewBindings.findChildViewById(rootView, id);
      if (navFavorites == null) {
        break missingId;
      }
      ItemNavBinding binding_navFavorites = ItemNavBinding.bind(navFavorites);

      id = R.id.navMine;
      View navMine = ViewBindings.findChildViewById(rootView, id);
      if (navMine == null) {
        break missingId;
      }
      ItemNavBinding binding_navMine = ItemNavBinding.bind(navMine);

      id = R.id.navRow;
      LinearLayout navRow = ViewBindings.findChildViewById(rootView, id);
      if (navRow == null) {
        break missingId;
      }

      // Stores the four nested bindings in place of the raw views they were built from. The root
      // cast requires a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, container, binding_navBooks,
          navContainer, binding_navDownloads, binding_navFavorites, binding_navMine, navRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
