/*
 * Shows medical images stored as local files in a RecyclerView, loading each file through
 * GlideHelper into a RatioImageView. Clicking an image opens ImagePreviewActivity with the clicked
 * position and the whole image list. The Context captured in onCreateViewHolder is used both for
 * loading and for starting the activity.
 */
package com.evremex.health.main.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evremex.health.R;
import com.evremex.health.data.bean.MedicalImage;
import com.evremex.health.main.GlideHelper;
import com.evremex.health.main.activity.ImagePreviewActivity;
import com.evremex.health.main.view.RatioImageView;

import java.io.File;
import java.util.List;

public class MedicalImageAdapter extends RecyclerView.Adapter<MedicalImageAdapter.ViewHolder> {

  private List<MedicalImage> images;
  private Context context;

  public MedicalImageAdapter(List<MedicalImage> images) {
    this.images = images;
  }

  @Override public void onBindViewHolder(ViewHolder viewHolder, int position) {
    MedicalImage image = images.get(position);
    // getPath() is treated as a file-system path and turned into a file Uri for Glide; a null path
    // makes the File constructor throw NullPointerException.
    File imageFile = new File(image.getPath());
    Log.d("MedicalImageAdapter", "onBindViewHolder: imageFile = " + image.getPath());
    // DiskCacheStrategy.RESOURCE keeps only the decoded, transformed image in Glide's disk cache,
    // not the source data, which is already a local file.
    GlideHelper.with(context).load(Uri.fromFile(imageFile)).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(viewHolder.imageViewMedical);
  }

  @Override public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    context = viewGroup.getContext();
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(2131492981, viewGroup, false);
    final ViewHolder holder = new ViewHolder(view);
    holder.imageViewMedical.setOnClickListener(v -> {
      // Read on click so the preview opens the image the holder shows now; NO_POSITION means the
      // item was removed or not laid out.
      int position = holder.getAdapterPosition();
      if (position == RecyclerView.NO_POSITION) {
        return;
      }
      // The intent is built with the row's context and started with the captured one; both come
      // from viewGroup's context in this method.
      context.startActivity(
          ImagePreviewActivity.createIntent(view.getContext(), position, images)
      );
    });
    return holder;
  }

  /**
   * With a null or empty current list, or when the passed list is the held one, the passed list is
   * adopted as is. Otherwise its items are
   * copied into the held list. Either way every row is redrawn.
   */
  public void updateImages(List updatedImages) {
    if (images == null || images.size() <= 0 || images == updatedImages) {
      images = updatedImages;
    } else {
      images.clear();
      images.addAll(updatedImages);
    }
    notifyDataSetChanged();
  }

  @Override public int getItemCount() {
    return images.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.image_view_medical) RatioImageView imageViewMedical;

    public ViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }
  }
}
