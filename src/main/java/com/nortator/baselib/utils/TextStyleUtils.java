/*
 * Builds styled CharSequence values for Android text by copying the input into a SpannableString
 * and attaching spans for strikethrough, underline, color or absolute size. The static helpers
 * each style fixed index ranges of one input and return an empty String for null or empty input.
 * Ranges outside the text make setSpan throw IndexOutOfBoundsException. The nested builders work
 * differently: they collect text piece by piece, record the offsets of tagged pieces, and turn
 * each tag into a span only when build is called.
 */
package com.nortator.baselib.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextStyleUtils {
    /**
     * Styles start up to but not including end; both must lie within the text, with start not
     * after end.
     */
    public static CharSequence strikethrough(CharSequence charSequence, int start, int end) {
        if (TextUtils.isEmpty(charSequence)) return "";
        SpannableString spannableString = new SpannableString(charSequence);
        spannableString.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * SPAN_EXCLUSIVE_INCLUSIVE means that if the result is later copied into editable text,
     * characters inserted right at end take the color too, while characters inserted at start do
     * not.
     */
    public static CharSequence foregroundColor(CharSequence charSequence, int color, int start, int end) {
        if (TextUtils.isEmpty(charSequence)) return "";
        SpannableString spannableString = new SpannableString(charSequence);
        spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannableString;
    }

    /**
     * Covers the whole text, from 0 to length, so the caller supplies no indices.
     */
    public static CharSequence strikethroughAll(CharSequence charSequence) {
        if (TextUtils.isEmpty(charSequence)) return "";
        SpannableString spannableString = new SpannableString(charSequence);
        spannableString.setSpan(new StrikethroughSpan(), 0, charSequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Uses the same half-open range rule as strikethrough: start is underlined and end is not.
     */
    public static CharSequence underline(CharSequence charSequence, int start, int end) {
        if (TextUtils.isEmpty(charSequence)) return "";
        SpannableString spannableString = new SpannableString(charSequence);
        spannableString.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static CharSequence underlineAll(CharSequence charSequence) {
        if (TextUtils.isEmpty(charSequence)) return "";
        SpannableString spannableString = new SpannableString(charSequence);
        spannableString.setSpan(new UnderlineSpan(), 0, charSequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Sets 20dip text on indices 2 up to strdaySize + 1, exclusive. For example, strdaySize 4
     * covers indices 2, 3 and 4. The text must have at least strdaySize + 1 characters, and
     * strdaySize must be at least 1 so that start does not pass end.
     */
    public static CharSequence applyLeadingSize(CharSequence charSequence, int strdaySize) {
        if (TextUtils.isEmpty(charSequence)) return "";
        SpannableString spannableString = new SpannableString(charSequence);
        spannableString.setSpan(new AbsoluteSizeSpan(20, true),
                2, strdaySize + 2 - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableString;
    }


    /**
     * 一段文字 与另一段文字 不同大小
     */
    public static CharSequence sizeBigSmall(CharSequence charSequence, int divideIndex) {

        if (TextUtils.isEmpty(charSequence)) {
            return "";
        }
        /* 设置SpannableString */
        SpannableString ss = new SpannableString(charSequence);
        // The prefix 0 to divideIndex is 14dip and the tail from divideIndex + 1 is 24dip, so the
        // character at divideIndex keeps the default size. For example, divideIndex 3 on an
        // 8-character text gives 14dip on 0-2, default at 3 and 24dip on 4-7. divideIndex must be
        // less than the length.
        ss.setSpan(new AbsoluteSizeSpan(14, true), 0, divideIndex,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(24, true), divideIndex + 1,
                charSequence.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }

    public static CharSequence sizeSmallBig(CharSequence charSequence, int divideIndex) {

        if (TextUtils.isEmpty(charSequence)) {
            return "";
        }
        /* 设置SpannableString */
        SpannableString ss = new SpannableString(charSequence);
        // Mirrors sizeBigSmall: 24dip before divideIndex, 14dip after it, and the character at
        // divideIndex stays at the default size.
        ss.setSpan(new AbsoluteSizeSpan(24, true), 0, divideIndex,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(14, true), divideIndex + 1,
                charSequence.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }

    /**
     * Unlike the other helpers, this one takes a String. startIndex + highlightLength must not
     * exceed its length.
     */
    public static CharSequence highlight(String charSequence, int startIndex, int highlightLength) {
        if (TextUtils.isEmpty(charSequence)) {
            return "";
        }
        /* 设置SpannableString */
        SpannableString ss = new SpannableString(charSequence);
        // highlightLength is a length, not an end index. For example, startIndex 3 and highlightLength 2 color
        // indices 3 and 4 red.
        ss.setSpan(new ForegroundColorSpan(Color.RED), startIndex, highlightLength + startIndex,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


        return ss;
    }

    public static CharSequence twoToneText(CharSequence charSequence, int startIndex) {
        if (TextUtils.isEmpty(charSequence)) {
            return "";
        }
        /* 设置SpannableString */
        SpannableString ss = new SpannableString(charSequence);
        // Unlike sizeBigSmall, no character is skipped. The prefix is 20dip black, and everything
        // from startIndex on is 13dip gray.
        ss.setSpan(new AbsoluteSizeSpan(20, true), 0, startIndex,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The size and color spans below share the same two ranges, so the prefix and the tail
        // always change size and color together.
        ss.setSpan(new AbsoluteSizeSpan(13, true), startIndex,
                charSequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, startIndex,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF808080")), startIndex,
                charSequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    public static CharSequence multiSizeText(CharSequence charSequence, int firstLength, int secondLength, int thirdLength) {
        if (TextUtils.isEmpty(charSequence)) {
            return "";
        }
        /* 设置SpannableString */
        SpannableString ss = new SpannableString(charSequence);
        // firstLength, secondLength and thirdLength are run lengths, and one character after each run stays at the
        // default size. For example, 2, 3 and 1 give 28dip on 0-2, 18dip on 3-6, 42dip on 7-8 and
        // 22dip from 9. The text must reach firstLength + secondLength + thirdLength + 3.
        ss.setSpan(new AbsoluteSizeSpan(28, true), 0, firstLength,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(18, true), firstLength + 1,
                firstLength + 1 + secondLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(42, true), firstLength + 2 + secondLength,
                firstLength + secondLength + thirdLength + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(22, true), firstLength + secondLength + thirdLength + 3,
                charSequence.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Records one tagged piece: the half-open range [start, end) in the builder's text, and the
     * tag that createSpan later turns into a span object.
     */
    private static class SpanEntry<T> {
        int start;
        int end;
        T span;
    }

    /**
     * Collects text and tagged ranges in append order, and subclasses decide through createSpan
     * what span each tag becomes. build does not reset the builder, so later appends extend the
     * same text and a later build returns all of it.
     */
    public abstract static class AbstractBuilder<T> {
        private List<SpanEntry<T>> spans = new ArrayList<>();
        private StringBuilder text = new StringBuilder();

        public AbstractBuilder() {
        }

        /**
         * Offsets are taken before appending, so they index into the final text. For example,
         * after append("ab"), appendSpan("cd", tag) records 2 to 4. An empty or null piece adds
         * neither text nor an entry.
         */
        public AbstractBuilder<T> appendSpan(CharSequence charSequence, T tag) {
            if (!TextUtils.isEmpty(charSequence)) {
                SpanEntry<T> entry = new SpanEntry<>();
                entry.start = this.text.length();
                entry.end = entry.start + charSequence.length();
                entry.span = tag;
                this.spans.add(entry);
                this.text.append(charSequence);
            }

            return this;
        }

        public AbstractBuilder<T> append(CharSequence charSequence) {
            if (!TextUtils.isEmpty(charSequence)) {
                this.text.append(charSequence);
            }

            return this;
        }

        /**
         * Each call creates a new span object for every entry, so separate builds share no span
         * instances. Entries never overlap, because each one covers only its own appended piece.
         */
        public CharSequence build() {
            if (TextUtils.isEmpty(this.text)) {
                return "";
            } else {
                SpannableString spannableString = new SpannableString(this.text);
                Iterator<SpanEntry<T>> iterator = this.spans.iterator();

                while (iterator.hasNext()) {
                    SpanEntry<T> entry = iterator.next();
                    spannableString.setSpan(this.createSpan(entry.span), entry.start, entry.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                return spannableString;
            }
        }

        /**
         * Receives the tag stored by appendSpan and must return an object that setSpan accepts as
         * a span.
         */
        abstract Object createSpan(T value);
    }

    public static class BackgroundBuilder extends AbstractBuilder<Integer> {
        public BackgroundBuilder() {
        }

        @Override
        Object createSpan(Integer background) {
            // A null tag fails when it is unboxed to int here, which happens at build time, not at
            // appendSpan.
            return new BackgroundColorSpan(background);
        }
    }

    public static class ColorBuilder extends AbstractBuilder<Integer> {
        public ColorBuilder() {
        }

        @Override
        protected Object createSpan(Integer color) {
            return new ForegroundColorSpan(color);
        }
    }

    public static class SizeBuilder extends AbstractBuilder<Integer> {
        public SizeBuilder() {
        }

        @Override
        protected Object createSpan(Integer size) {
            // The single-argument AbsoluteSizeSpan reads size in pixels, unlike the dip sizes used
            // by the static helpers above.
            return new AbsoluteSizeSpan(size);
        }
    }
}
