/*
 * Binds one RecyclerView row per survey or poll attached to a synced object on a detail page. Each
 * row shows the survey's name, an icon chosen by its type, an optional caption, and a divider on
 * every row except the last. A poll is locked when the data model is a Session whose poll is
 * unavailable and the current user is not a poll tester. A locked row shows a lock icon and is
 * made non-clickable. Other rows share one lazily created listener, which reads the Survey from
 * the row's tag and launches it through SurveyHelper.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.pollingsdk.client.SurveyHelper;

import java.util.List;

/**
 *  This adapter is used to display Surveys and Polls on a session's detail page
 */
public class SurveyPollDataBinder extends RecyclerViewDataBinder<SurveyPollDataBinder.ViewHolder> {

    private List<Survey> surveyList;
    private SyncObject dataModel;
    private View.OnClickListener clickListener;

    public SurveyPollDataBinder(RecyclerViewDataBindAdapter adapter, @NonNull List<Survey> surveyList, @NonNull SyncObject dataModel) {
        super(adapter);
        this.dataModel = dataModel;
        this.surveyList = surveyList;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_surveypoll, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder vh, int position) {
        Survey data = surveyList.get(position);

        // The click listener reads this tag to find which survey to launch.
        vh.itemView.setTag(data);

        // Only the last row hides its divider, so there is no trailing line under the list.
        vh.divider.setVisibility(surveyList.size() - 1 == position? View.GONE:View.VISIBLE);

        vh.text.setText(data.getName());

        // set icon
        if (data.getSurveyType().equals(Survey.SurveyType.POLLING.toString())) {
            vh.icon.setImageResource(R.drawable.icon_polls);
        } else {
            vh.icon.setImageResource(R.drawable.icon_surveys);
        }

        // set caption
        if (TextUtils.isEmpty(data.getSurveyCaption())) {
            vh.caption.setVisibility(View.GONE);
        } else {
            vh.caption.setText(data.getSurveyCaption());
            vh.caption.setVisibility(View.VISIBLE);
        }

        // set lock icon
        if (shouldLockSurveyPoll(data)) {
            vh.lockIcon.setVisibility(View.VISIBLE);
            vh.itemView.setClickable(false);
        } else {
            vh.lockIcon.setVisibility(View.GONE);
            vh.itemView.setOnClickListener(getOnClickListener());
        }
    }

    /**
     * All four conditions must hold for the row to be locked. Poll testers always see polls
     * unlocked, even when the session's poll is unavailable.
     */
    private boolean shouldLockSurveyPoll(@NonNull Survey data) {
        return data.getSurveyType().equals(Survey.SurveyType.POLLING.toString())
                && dataModel instanceof Session
                && !((Session)dataModel).isPollAvailable()
                && !User.getInstance().isPollTester();
    }

    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            // One listener instance serves every unlocked row and relies on the tag set during
            // bind. It passes the shared data model and the row's context to SurveyHelper.
            clickListener = view -> {
                        SurveyHelper surveyHelper = new SurveyHelper((Survey)view.getTag(), dataModel, view.getContext());
                        surveyHelper.launchSurvey();
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        // One row per survey, in list order. An empty list shows no rows.
        return surveyList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text, caption;
        ImageView icon, lockIcon;
        View divider;

        /**
         * The inflated layout must contain all five referenced ids. Missing views would make bind
         * calls fail when they touch the null fields.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.view_session_detail_survey_name);
            caption = itemView.findViewById(R.id.view_session_detail_survey_caption);
            icon = itemView.findViewById(R.id.survey_icon);
            lockIcon = itemView.findViewById(R.id.poll_lock_icon);
            divider = itemView.findViewById(R.id.view_session_detail_surveypoll_divider);
        }
    }
}
