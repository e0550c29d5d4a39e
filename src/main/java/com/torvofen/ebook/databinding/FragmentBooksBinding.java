/*
 * Binds the book-list fragment's layout to typed fields, exposing its thirteen child views, such
 * as the category strip, search controls, pager controls, list and refresh container. The inflate
 * overloads build the tree from R.layout.fragment_books and call bind on its root. bind looks up
 * each child by id under that root and passes them to the private constructor. The root must be a
 * LinearLayout. Instances keep only these references.
 */
package com.torvofen.ebook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvofen.ebook.R;

public final class FragmentBooksBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout; reached through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is the descendant with the matching id. All are non-null after
   * construction, because bind throws first if any is missing.
   */
  @NonNull
  public final HorizontalScrollView categoryBar;

  @NonNull
  public final LinearLayout categoryChips;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final Button jumpBtn;

  @NonNull
  public final Button nextBtn;

  @NonNull
  public final TextView pageInfo;

  @NonNull
  public final EditText pageInput;

  @NonNull
  public final LinearLayout pagerBar;

  @NonNull
  public final Button prevBtn;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final Button searchBtn;

  @NonNull
  public final EditText searchInput;

  /**
   * Private, so every instance comes from bind; it stores the views unchanged.
   */
  private FragmentBooksBinding(@NonNull LinearLayout rootView,
      @NonNull HorizontalScrollView categoryBar, @NonNull LinearLayout categoryChips,
      @NonNull TextView emptyView, @NonNull Button jumpBtn, @NonNull Button nextBtn,
      @NonNull TextView pageInfo, @NonNull EditText pageInput, @NonNull LinearLayout pagerBar,
      @NonNull Button prevBtn, @NonNull RecyclerView recycler, @NonNull SwipeRefreshLayout refresh,
      @NonNull Button searchBtn, @NonNull EditText searchInput) {
    this.rootView = rootView;
    this.categoryBar = categoryBar;
    this.categoryChips = categoryChips;
    this.emptyView = emptyView;
    this.jumpBtn = jumpBtn;
    this.nextBtn = nextBtn;
    this.pageInfo = pageInfo;
    this.pageInput = pageInput;
    this.pagerBar = pagerBar;
    this.prevBtn = prevBtn;
    this.recycler = recycler;
    this.refresh = refresh;
    this.searchBtn = searchBtn;
    this.searchInput = searchInput;
  }

  /**
   * Returns LinearLayout instead of plain View, so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBooksBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached root with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBooksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation. A given parent, such as a fragment container, only supplies
    // layout params, and the call returns the new root for bind.
    View root = inflater.inflate(R.layout.fragment_books, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    // Binding follows the attach, so a missing view throws after the root has joined parent.
    return bind(root);
  }

  @NonNull
  public static FragmentBooksBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the labeled block on the first missing view, keeping its id.
    int id;
    // Ids are checked in the order below. If refresh and searchInput are both absent, the message
    // names refresh.
    missingId: {
      id = R.id.categoryBar;
      HorizontalScrollView categoryBar = ViewBindings.findChildViewById(rootView, id);
      if (categoryBar == null) {
        break missingId;
      }

      id = R.id.categoryChips;
      LinearLayout categoryChips = ViewBindings.findChildViewById(rootView, id);
      if (categoryChips == null) {
        break missingId;
      }

      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.jumpBtn;
      Button jumpBtn = ViewBindings.findChildViewById(rootView, id);
      if (jumpBtn == null) {
        break missingId;
      }

      id = R.id.nextBtn;
      Button nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
        break missingId;
      }

      id = R.id.pageInfo;
      TextView pageInfo = ViewBindings.findChildViewById(rootView, id);
      if (pageInfo == null) {
        break missingId;
      }

      id = R.id.pageInput;
      EditText pageInput = ViewBindings.findChildViewById(rootView, id);
      if (pageInput == null) {
        break missingId;
      }

      id = R.id.pagerBar;
      LinearLayout pagerBar = ViewBindings.findChildViewById(rootView, id);
      if (pagerBar == null) {
        break missingId;
      }

      id = R.id.prevBtn;
      Button prevBtn = ViewBindings.findChildViewById(rootView, id);
      if (prevBtn == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.searchBtn;
      Button searchBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // Reached once all thirteen lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new FragmentBooksBinding((LinearLayout) rootView, categoryBar, categoryChips,
          emptyView, jumpBtn, nextBtn, pageInfo, pageInput, pagerBar, prevBtn, recycler, refresh,
          searchBtn, searchInput);
    }
    // getResourceName gives the full package:type/entry name, e.g. a message ending in id/pagerBar
    // when that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
