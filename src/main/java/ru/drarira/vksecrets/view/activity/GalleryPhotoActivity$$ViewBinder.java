/*
 * Binds the ViewPager with id imageVP into GalleryPhotoActivity's pager field on bind, failing
 * when the view is absent, and clears that field on unbind.
 */
package ru.drarira.vksecrets.view.activity;

import android.view.View;

import butterknife.ButterKnife;

import ru.drarira.vksecrets.R;

public class GalleryPhotoActivity$$ViewBinder<T extends GalleryPhotoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageVP, "field 'pager'");
    target.pager = finder.castView(view, R.id.imageVP, "field 'pager'");
  }

  @Override public void unbind(T target) {
    target.pager = null;
  }
}
