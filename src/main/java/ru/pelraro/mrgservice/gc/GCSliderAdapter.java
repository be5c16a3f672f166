/*
 * Supplies a RecyclerView slider of game cards whose data and bitmaps come from GCDataModel.
 * onCreateViewHolder scales each inflated card so it fills the parent's cross-axis size minus
 * margins, then scales the card's child views by the same factor and gives the first and last
 * cards outer margins that center them. onBindViewHolder pulls the card's bitmaps from the model,
 * asks the model to load any that are missing, and keeps the card hidden until every needed image
 * is present. Only then are text, ratings, times and the bonus button filled in. Colors, resources
 * and context are captured in onCreateViewHolder and read by onBindViewHolder, so binding depends
 * on a holder having been created first.
 */
package ru.pelraro.mrgservice.gc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.pelraro.mrgservice.gamecenter.R;
import ru.pelraro.mrgservice.gc.data.GCDataModel;
import ru.pelraro.mrgservice.gc.utils.GCStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GCSliderAdapter extends RecyclerView.Adapter<GCSliderAdapter.GCSliderViewHolder> {
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder compares against them to
     * choose the outer margins of a card.
     */
    private final int FIRST_ITEM = 0, LAST_ITEM = 1, DEFAULT_ITEM = 2;

    public interface OnItemClickListener {
        void onSliderItemClick(int position);
    }

    private final GCDataModel model;
    private final OnItemClickListener listener;
    /**
     * Pixel gap used twice in onCreateViewHolder: subtracted on both sides when computing the card
     * scale, and applied as the margin between cards.
     */
    private final int margin;

    /**
     * Filled from the parent's context in onCreateViewHolder; they stay 0 or null until the first
     * holder is created, and onBindViewHolder reads them.
     */
    private int midnightBlue, shinyBlue;
    private Resources resources;
    private Context context;

    /**
     * Caches the child views of one gcslider_item card and forwards clicks on the whole card to
     * the adapter's listener.
     */
    static class GCSliderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView title, description, registerTime, loginTime, gameStatus;
        TextView button;
        RatingBar ratingBar;
        ImageView avatar, background, statusEnd;
        View gameStat;
        OnItemClickListener clickListener;
        /**
         * Size factor computed once per holder in onCreateViewHolder; onBindViewHolder passes it
         * to the model when loading the bonus icon.
         */
        float scale;

        GCSliderViewHolder(View item, OnItemClickListener listener) {
            super(item);
            clickListener = listener;
            item.setOnClickListener(this);

            background = item.findViewById(R.id.background);
            avatar = item.findViewById(R.id.avatar);
            title = item.findViewById(R.id.game_title);
            ratingBar = item.findViewById(R.id.rating);
            button = item.findViewById(R.id.bonus_button);
            description = item.findViewById(R.id.game_description);
            registerTime = item.findViewById(R.id.game_registered);
            loginTime = item.findViewById(R.id.game_last_login);
            gameStat = item.findViewById(R.id.game_stat);
            gameStatus = item.findViewById(R.id.game_status);
            statusEnd = item.findViewById(R.id.gc_end);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the item's
            // position is unknown, and that value reaches the listener unchanged.
            clickListener.onSliderItemClick(getAdapterPosition());
        }
    }

    public GCSliderAdapter(final GCDataModel model, final OnItemClickListener listener, final int margin) {
        this.model = model;
        this.listener = listener;
        this.margin = margin;
    }

    /**
     * Joins the two strings with a newline and colors each part; the second span starts at
     * upperText.length(), so it also covers the newline. For "3 days" and "in game" the spans are
     * 0..6 and 6..14.
     */
    private void setTwoColorText(final String upperText, final int upperTextColor,
                                 final String lowerText, final int lowerTextColor,
                                 final TextView textView) {
        String string = upperText + "\n" + lowerText;

        Spannable spannable = new SpannableString(string);
        spannable.setSpan(new ForegroundColorSpan(upperTextColor), 0,
                upperText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(lowerTextColor),
                upperText.length(),
                string.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannable);
    }

    @Override
    public int getItemCount() {
        return model.getItemsCount();
    }

    @Override
    public int getItemViewType(final int position) {
        // With 5 items, position 0 is FIRST_ITEM, 4 is LAST_ITEM and 1..3 are DEFAULT_ITEM; with a
        // single item position 0 matches the first test and is FIRST_ITEM.
        int itemType = DEFAULT_ITEM;
        if (position == 0)
            itemType = FIRST_ITEM;
        else if (position == getItemCount() - 1)
            itemType = LAST_ITEM;
        return itemType;
    }

    @Override
    public void onBindViewHolder(@NonNull GCSliderAdapter.GCSliderViewHolder holder,
                                 final int position) {
        // All three bitmaps are read before any loading starts, so the checks below work on one
        // snapshot of the model.
        Optional<Bitmap> avatarOptional = model.getAvatarAtPosition(position);
        Optional<Bitmap> backgroundOptional = model.getImageAtPosition(position);
        Optional<Bitmap> bonusOptional = model.getBonusIconAtPosition(position);

        // The card is assumed complete on every bind, and each missing image below clears the flag
        // again.
        model.setCompleteLoaded(position, true);

        // The position is stored as a string tag on the card's view.
        holder.itemView.setTag("" + position);

        if (avatarOptional.isPresent())
            holder.avatar.setImageBitmap(avatarOptional.get());
        else {
            // A missing avatar is requested from the model and the card is marked incomplete, so
            // it will be hidden by the check further down.
            model.loadAvatar(position);
            model.setCompleteLoaded(position, false);
        }
        if (backgroundOptional.isPresent())
            holder.background.setImageBitmap(backgroundOptional.get());
        else {
            model.loadImage(position);
            model.setCompleteLoaded(position, false);
        }

        // A bonus icon is needed only when the model says the item has one; items without an icon
        // never wait for it.
        if (model.hasBonusIcon(position) && !bonusOptional.isPresent()) {
            model.loadBonusIconAtPosition(position, holder.scale);
            model.setCompleteLoaded(position, false);
        }

        // Content is written only for complete cards; an incomplete card is set to GONE and keeps
        // whatever text it last showed.
        if (model.isCompleteLoaded(position)) {
            holder.itemView.setVisibility(View.VISIBLE);
            // The registration block is hidden first and shown again only for registered games.
            holder.gameStat.setVisibility(View.GONE);

            holder.title.setText(model.getTitle(position));
            holder.description.setText(model.getDescription(position));
            holder.ratingBar.setRating(model.getRating(position));

            if (model.isRegistered(position)) {
                holder.gameStat.setVisibility(View.VISIBLE);
                holder.gameStatus.setText(resources.getString(R.string.installed_game));

                // formatRegisterTime is called with false for the registration time and true for
                // the last login time; both results are trimmed before being colored.
                String registerTime = GCStringUtils.formatRegisterTime(model.getRegisteredTime(position),
                        false, resources).trim();
                String lastLoginTime = GCStringUtils.formatRegisterTime(model.getLastLoginTime(position),
                        true, resources).trim();

                setTwoColorText(registerTime, shinyBlue,
                        resources.getString(R.string.already_in_game), midnightBlue,
                        holder.registerTime);
                setTwoColorText(lastLoginTime, shinyBlue,
                        resources.getString(R.string.last_login), midnightBlue,
                        holder.loginTime);
            } else {
                holder.gameStatus.setText(resources.getString(R.string.new_game));
            }

            // An available bonus replaces the registration block with the button, even for a
            // registered game.
            if (model.isBonusAvailable(position)) {
                holder.gameStat.setVisibility(View.GONE);
                holder.button.setVisibility(View.VISIBLE);

                String text = model.getBonusTitle(position);

                if (model.hasBonusIcon(position)) {
                    // A complete card with hasBonusIcon true means the check above did not clear
                    // the flag, so bonusOptional held the icon when it was read.
                    Bitmap bitmap = bonusOptional.get();
                    SpannableString spannableString = new SpannableString(text);
                    // The image replaces the characters of the bonus title between the start and
                    // end positions supplied by the model.
                    spannableString.setSpan(
                            new ImageSpan(context, bitmap),
                            model.getBonusIconStartPos(position),
                            model.getBonusIconEndPos(position),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.button.setText(spannableString);
                } else
                    holder.button.setText(text);
            } else
                holder.button.setVisibility(View.GONE);

        } else
            holder.itemView.setVisibility(View.GONE);
    }

    @NonNull
    @Override
    public GCSliderAdapter.GCSliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Assumes the parent is a RecyclerView that has a layout manager; its scroll axis decides
        // which dimension the card is fitted to.
        boolean scrollsHorizontally = ((RecyclerView) parent).getLayoutManager().canScrollHorizontally();
        int width = parent.getWidth(),
                height = parent.getHeight();
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gcslider_item, parent, false);
        GCSliderViewHolder gcSliderViewHolder = new GCSliderViewHolder(itemView, listener);

        RecyclerView.LayoutParams params = ((RecyclerView.LayoutParams) itemView.getLayoutParams());
        if (!scrollsHorizontally) {
            // For vertical scrolling the card is fitted to the parent width. Example: width 1080,
            // margin 40, layout width 520 gives scale 1000/520 ≈ 1.92. The compound *= truncates
            // the scaled sizes to int.
            gcSliderViewHolder.scale = (width - margin * 2) / ((float) params.width);
            params.width *= gcSliderViewHolder.scale;
            params.height *= gcSliderViewHolder.scale;

            // The first card's top margin and the last card's bottom margin center them in the
            // parent. Example: height 1920 and card height 1200 give (1920 − 1200) / 2 = 360.
            if (viewType == FIRST_ITEM) {
                params.topMargin = (height - params.height) / 2;
                params.bottomMargin = margin;
            } else if (viewType == LAST_ITEM) {
                params.topMargin = margin;
                params.bottomMargin = (height - params.height) / 2;
            } else {
                params.topMargin = params.bottomMargin = margin;
            }

            params.leftMargin = params.rightMargin = margin;

        } else {
            // Horizontal scrolling mirrors the vertical branch: the card is fitted to the parent
            // height, and the centering margins go on the left of the first card and the right of
            // the last.
            gcSliderViewHolder.scale = (height - margin * 2) / ((float) params.height);
            params.width *= gcSliderViewHolder.scale;
            params.height *= gcSliderViewHolder.scale;

            if (viewType == FIRST_ITEM) {
                params.leftMargin = (width - params.width) / 2;
                params.rightMargin = margin;
            } else if (viewType == LAST_ITEM) {
                params.leftMargin = margin;
                params.rightMargin = (width - params.width) / 2;
            } else {
                params.leftMargin = params.rightMargin = margin;
            }

            params.topMargin = params.bottomMargin = margin;
        }

        itemView.setLayoutParams(params);

        // Child sizes, margins and text from the layout are multiplied by the card's scale so the
        // card keeps its proportions; each int field is truncated by the compound assignment.
        RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams) gcSliderViewHolder.description.getLayoutParams();
        descriptionParams.height *= gcSliderViewHolder.scale;

        // Only the left and right padding are scaled; top and bottom padding keep their layout
        // values.
        gcSliderViewHolder.description.setPadding((int) (gcSliderViewHolder.description.getPaddingLeft() * gcSliderViewHolder.scale),
                gcSliderViewHolder.description.getPaddingTop(),
                (int) (gcSliderViewHolder.description.getPaddingRight() * gcSliderViewHolder.scale),
                gcSliderViewHolder.description.getPaddingBottom());

        // getTextSize returns pixels, so setting the result back with COMPLEX_UNIT_PX scales the
        // size without applying screen density a second time.
        float textSize = gcSliderViewHolder.description.getTextSize();
        gcSliderViewHolder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * gcSliderViewHolder.scale);

        gcSliderViewHolder.description.setLayoutParams(descriptionParams);

        RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) gcSliderViewHolder.avatar.getLayoutParams();
        avatarParams.height *= gcSliderViewHolder.scale;
        avatarParams.width *= gcSliderViewHolder.scale;
        avatarParams.leftMargin *= gcSliderViewHolder.scale;
        avatarParams.topMargin *= gcSliderViewHolder.scale;

        gcSliderViewHolder.avatar.setLayoutParams(avatarParams);

        RelativeLayout.LayoutParams ratingParams = (RelativeLayout.LayoutParams) gcSliderViewHolder.ratingBar.getLayoutParams();
        ratingParams.leftMargin *= gcSliderViewHolder.scale;

        gcSliderViewHolder.ratingBar.setLayoutParams(ratingParams);

        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) gcSliderViewHolder.title.getLayoutParams();
        titleParams.leftMargin *= gcSliderViewHolder.scale;
        titleParams.topMargin *= gcSliderViewHolder.scale;

        gcSliderViewHolder.title.setLayoutParams(titleParams);

        textSize = gcSliderViewHolder.title.getTextSize();
        gcSliderViewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * gcSliderViewHolder.scale);

        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) gcSliderViewHolder.button.getLayoutParams();
        buttonParams.height *= gcSliderViewHolder.scale;
        buttonParams.width *= gcSliderViewHolder.scale;
        buttonParams.bottomMargin *= gcSliderViewHolder.scale;

        textSize = gcSliderViewHolder.button.getTextSize();
        gcSliderViewHolder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * gcSliderViewHolder.scale);

        gcSliderViewHolder.button.setLayoutParams(buttonParams);

        RelativeLayout.LayoutParams gameStatusParams = (RelativeLayout.LayoutParams) gcSliderViewHolder.gameStatus.getLayoutParams();
        gameStatusParams.height *= gcSliderViewHolder.scale;
        gameStatusParams.topMargin *= gcSliderViewHolder.scale;

        gcSliderViewHolder.gameStatus.setLayoutParams(gameStatusParams);

        RelativeLayout.LayoutParams statusEndParams = (RelativeLayout.LayoutParams) gcSliderViewHolder.statusEnd.getLayoutParams();
        statusEndParams.height *= gcSliderViewHolder.scale;
        statusEndParams.width *= gcSliderViewHolder.scale;
        statusEndParams.topMargin *= gcSliderViewHolder.scale;

        gcSliderViewHolder.statusEnd.setLayoutParams(statusEndParams);

        textSize = gcSliderViewHolder.gameStatus.getTextSize();
        gcSliderViewHolder.gameStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * gcSliderViewHolder.scale);

        // The time views get the same text and horizontal padding scaling as the description, so
        // the two-color strings set in onBindViewHolder match the scaled card.
        textSize = gcSliderViewHolder.registerTime.getTextSize();
        gcSliderViewHolder.registerTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * gcSliderViewHolder.scale);
        textSize = gcSliderViewHolder.loginTime.getTextSize();
        gcSliderViewHolder.loginTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * gcSliderViewHolder.scale);

        gcSliderViewHolder.registerTime.setPadding((int) (gcSliderViewHolder.registerTime.getPaddingLeft() * gcSliderViewHolder.scale),
                gcSliderViewHolder.registerTime.getPaddingTop(),
                (int) (gcSliderViewHolder.registerTime.getPaddingRight() * gcSliderViewHolder.scale),
                gcSliderViewHolder.registerTime.getPaddingBottom());

        gcSliderViewHolder.loginTime.setPadding((int) (gcSliderViewHolder.loginTime.getPaddingLeft() * gcSliderViewHolder.scale),
                gcSliderViewHolder.loginTime.getPaddingTop(),
                (int) (gcSliderViewHolder.loginTime.getPaddingRight() * gcSliderViewHolder.scale),
                gcSliderViewHolder.loginTime.getPaddingBottom());

        // These shared fields are rewritten on every holder creation from the same parent, so
        // later holders overwrite them with the same values.
        midnightBlue = parent.getContext().getResources().getColor(R.color.midnight_blue);
        shinyBlue = parent.getContext().getResources().getColor(R.color.shiny_blue);
        resources = parent.getContext().getResources();
        context = parent.getContext();

        return gcSliderViewHolder;
    }
}
