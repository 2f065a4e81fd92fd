/*
 * Binds GalleryActivity's gridView field to the R.id.gridView view on bind and sets it back to
 * null on unbind.
 */
package ru.drarira.vksecrets.view.activity;

import android.view.View;
import android.widget.GridView;

import butterknife.ButterKnife;

import ru.drarira.vksecrets.R;

public class GalleryActivity$$ViewBinder<T extends GalleryActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with a message naming the field when the view is missing.
    view = finder.findRequiredView(source, R.id.gridView, "field 'gridView'");
    target.gridView = finder.castView(view, R.id.gridView, "field 'gridView'");
  }

  @Override public void unbind(T target) {
    target.gridView = null;
  }
}
