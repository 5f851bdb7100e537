/*
 * Action page that either marks one article as read or saves it for later. newInstance stores the
 * article and MarkType in the arguments bundle, and onCreateView reads them back and picks the
 * icon and label by type. A tap sends the article id to the paired device through
 * WearApiHelperWear, then shows the platform success confirmation with the same label.
 */
package com.bridatra.palabre.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.common.data.Article;
import com.bridatra.palabre.core.MarkType;
import com.bridatra.palabre.core.WearApiHelperWear;

public class MarkAsFragment extends Fragment {
    private MarkType type;
    private Article article;
    private View rootView;

    public static MarkAsFragment newInstance(Article article, MarkType type) {
        MarkAsFragment fragment = new MarkAsFragment();
        Bundle args = new Bundle();
        args.putSerializable("article", article);
        args.putSerializable("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads from the arguments bundle, so the fragment must be built through newInstance.
        article = (Article) getArguments().getSerializable("article");
        type = (MarkType) getArguments().getSerializable("type");
        rootView = inflater.inflate(R.layout.fragment_mark_as, null);

        TextView markText = (TextView) rootView.findViewById(R.id.mark_as_text);
        ImageView markIcon = (ImageView) rootView.findViewById(R.id.mark_as_icon);

        // Only READ and SAVED are handled; any other type keeps the layout's own icon and text.
        switch (type) {
            case READ:
                markIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_read));
                markText.setText(getString(R.string.mark_as_read));
                break;
            case SAVED:
                markIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_unsaved_white));
                markText.setText(getString(R.string.save_for_later));
                break;
        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The payload is the id's decimal text as bytes in the default charset; for
                // example, id 42 becomes the bytes of "42".
                byte[] payload = String.valueOf(article.id).getBytes();
                // Defaults to the save path and is replaced only for READ, so every non-READ type
                // sends /MARK_AS_SAVED.
                String confirmationMessage = getString(R.string.save_for_later);
                String messageApi = "/MARK_AS_SAVED";

                if (type == MarkType.READ) {
                    confirmationMessage = getString(R.string.mark_as_read);
                    messageApi = "/MARK_AS_READ";
                }

                WearApiHelperWear.getInstance().sendMessage(messageApi, payload, null);

                // The confirmation reuses the page's label, so the message matches the action the
                // user tapped.
                Intent intent = new Intent(getActivity(), ConfirmationActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION)
                        .putExtra(ConfirmationActivity.EXTRA_MESSAGE, confirmationMessage);
                getActivity().startActivity(intent);
            }
        });

        return rootView;
    }
}
