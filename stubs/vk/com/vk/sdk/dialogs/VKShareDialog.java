/* Stand-in for the VK SDK (VK sign-in and wall posts are a service that is not to be had here): only what MainActivity calls. */
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.photo.VKUploadImage;

/** Shows the post (text, link and first image); Post and Cancel answer the listener. */
public class VKShareDialog extends DialogFragment {
	public interface VKShareDialogListener {
		void onVkShareComplete(int postId);

		void onVkShareCancel();
	}

	private VKUploadImage[] images;
	private CharSequence text;
	private String linkTitle, linkUrl;
	private VKShareDialogListener listener;

	public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
		this.images = images;
		return this;
	}

	public VKShareDialog setText(CharSequence text) {
		this.text = text;
		return this;
	}

	public VKShareDialog setAttachmentLink(String title, String url) {
		linkTitle = title;
		linkUrl = url;
		return this;
	}

	public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout post = new LinearLayout(getActivity());
		post.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(getActivity());
		textView.setText(text);
		post.addView(textView);
		TextView linkView = new TextView(getActivity());
		linkView.setText(linkTitle + "\n" + linkUrl);
		post.addView(linkView);
		if (images != null && images.length > 0) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageBitmap(images[0].mImageData);
			post.addView(imageView);
		}
		return new AlertDialog.Builder(getActivity()).setView(post)
				.setPositiveButton("Post", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing is posted and the post id is always 0, whereas the VK SDK
						// uploads the images, posts to the wall and reports the new post's id.
						listener.onVkShareComplete(0);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onVkShareCancel();
					}
				}).create();
	}
}
