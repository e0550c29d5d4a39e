/*
 * Binds a paged list layout to typed fields: an empty-state text, page info and input, jump,
 * previous and next buttons, the pager bar and a RecyclerView. The inflate overloads build the
 * tree from R.layout.fragment_list and call bind. bind finds each of the eight views by id beneath
 * a LinearLayout root and passes them to the private constructor.
 */
package com.torvofen.ebook.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvofen.ebook.R;

public final class FragmentListBinding implements ViewBinding {
  /**
   * Root from bind, cast to LinearLayout; read through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view matches the id of the same name. All are non-null, since bind throws before
   * construction when one is missing.
   */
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

  /**
   * Private constructor: bind is the only source of instances, and nothing is validated here.
   */
  private FragmentListBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyView,
      @NonNull Button jumpBtn, @NonNull Button nextBtn, @NonNull TextView pageInfo,
      @NonNull EditText pageInput, @NonNull LinearLayout pagerBar, @NonNull Button prevBtn,
      @NonNull RecyclerView recycler) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.jumpBtn = jumpBtn;
    this.nextBtn = nextBtn;
    this.pageInfo = pageInfo;
    this.pageInput = pageInput;
    this.pagerBar = pagerBar;
    this.prevBtn = prevBtn;
    this.recycler = recycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached root, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the new root and a given parent only
    // shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_list, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the labeled block on the first missing view, keeping its id.
    int id;
    // Lookups run in the order below, so a layout lacking both pageInfo and recycler reports
    // pageInfo.
    missingId: {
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

      // Runs only when all eight views were found; a non-LinearLayout root throws
      // ClassCastException at this cast.
      return new FragmentListBinding((LinearLayout) rootView, emptyView, jumpBtn, nextBtn, pageInfo,
          pageInput, pagerBar, prevBtn, recycler);
    }
    // Yields the package:type/entry name, so the message ends in, e.g., id/recycler.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
