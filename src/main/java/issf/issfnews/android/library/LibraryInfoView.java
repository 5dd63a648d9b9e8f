/*
 * Layout that turns two HTML string resources into sign-in and learn-more text whose links are
 * reported to a listener instead of being opened. After inflation it looks up each text view and,
 * if present, enables link movement and parses the HTML. Every URLSpan is then replaced with a
 * ClickableSpan that passes the span's URL to the OnLinkClickListener and draws without an
 * underline. The listener may be set before or after inflation, because it is read only when a
 * link is tapped.
 */
package issf.issfnews.android.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import issf.issfnews.android.R;

public class LibraryInfoView extends LinearLayout {

    /**
     * Receives the href of a tapped link exactly as written in the HTML string.
     */
    public interface OnLinkClickListener {
        void onClick(String link);
    }

    private TextView            _signInTextView;
    private TextView            _learnMoreTextView;
    private OnLinkClickListener _onLinkClickListener;

    public LibraryInfoView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public LibraryInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryInfoView(final Context context) {
        super(context);
    }

    public void setOnLinkClickListener(
            final OnLinkClickListener onLinkClickListener) {
        _onLinkClickListener = onLinkClickListener;
    }

    @Override
    protected void onFinishInflate() {
        // sign in
        _signInTextView = (TextView) findViewById(R.id.signInTextView);

        // Either child may be missing from the inflated layout; a missing one is skipped instead
        // of causing a failure.
        if (_signInTextView != null) {
            // LinkMovementMethod makes the text view deliver taps to clickable spans; without it,
            // onClick would never fire.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());

            final String signInHTMLString =
                    getResources().getString(R.string.library_info_sign_in_html);

            setTextViewHTML(_signInTextView, signInHTMLString);
        }

        // learn more
        _learnMoreTextView = (TextView) findViewById(R.id.learnMoreTextView);

        if (_learnMoreTextView != null) {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod
                    .getInstance());

            final String learnMoreHTMLString =
                    getResources().getString(R.string.library_info_learn_more_html);

            setTextViewHTML(_learnMoreTextView, learnMoreHTMLString);
        }
    }

    protected void setTextViewHTML(final TextView text, final String html) {
        // Html.fromHtml returns a spanned sequence whose links are URLSpan objects; copying it
        // into a builder allows those spans to be swapped.
        final CharSequence sequence = Html.fromHtml(html);

        final SpannableStringBuilder builder =
                new SpannableStringBuilder(sequence);

        // The spans are collected into an array first, so replacing them inside the loop does not
        // disturb the search.
        final URLSpan[] urls =
                builder.getSpans(0, sequence.length(), URLSpan.class);

        for (final URLSpan span : urls) {
            makeLinkClickable(builder, span);
        }
        text.setText(builder);
    }

    protected void makeLinkClickable(final SpannableStringBuilder strBuilder,
            final URLSpan span) {
        final int start = strBuilder.getSpanStart(span);
        final int end = strBuilder.getSpanEnd(span);
        // Start, end and flags are read before removal, because a removed span no longer has a
        // position.
        final int flags = strBuilder.getSpanFlags(span);

        final ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(final View view) {
                // With no listener set, a tap does nothing, because the URLSpan that would have
                // opened the link has been removed.
                if (_onLinkClickListener != null) {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(final TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

}
