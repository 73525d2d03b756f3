/*
 * Styles custom tags in HTML handed to Html.fromHtml. handleTag receives each tag this handler is
 * given, at its open and at its close, and routes it by lowercase name to a pair of methods.
 * Opening methods record the current output length, and many also append a newline. Closing
 * methods lay size, color or typeface spans from that offset to the current end. The styled tags
 * share one start offset, while the list tags keep stacks of start offsets, list kinds and item
 * counters, so lists can nest.
 */
package com.nortator.procalendar.callback;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.nortator.procalendar.ProApplication;
import com.nortator.procalendar.customview.MarkDownBulletSpan;
import com.nortator.procalendar.util.TypefaceManager;

import java.lang.ref.SoftReference;
import java.util.Stack;

import org.xml.sax.XMLReader;

public class HtmlTagStyler implements Html.TagHandler {

    /**
     * Dark gray used for qh3 text and passed to every list item span.
     */
    private static final int TEXT_COLOR = Color.parseColor("#333333");

    /**
     * Output offset where the last styled tag opened. One field serves every styled tag, so an
     * opening tag replaces the start of any tag still open.
     */
    private int spanStart = 0;
    private int spanEnd = 0;
    // 有序列表的数字
    private int listItemIndex = 0;
    // 外层列表的数字，进入嵌套列表时保存
    private Stack<Integer> listItemIndexStack = new Stack<>();
    // 列表开始的位置的栈
    private Stack<Integer> listStartStack = new Stack<>();
    // 标记列表类型的栈，true表示无序，false表示有序
    private Stack<Boolean> unorderedListStack = new Stack<>();
    /**
     * Held softly, so the TextView can still be reclaimed. Once get() returns null, list items
     * stop receiving a span.
     */
    private SoftReference<TextView> viewRef;

    public HtmlTagStyler(TextView view) {
        viewRef = new SoftReference<>(view);

    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Tag names are compared in lower case, so QH1 and qh1 behave alike. A tag that matches no
        // branch is ignored here.
        if (tag.toLowerCase().equals("qh1")) {
            if (opening) {
                openQh1Text(tag, output, xmlReader);

            } else {
                closeQh1Text(tag, output, xmlReader);
            }
        } else if (tag.toLowerCase().equals("qh2")) {
            if (opening) {
                openQh2Text(tag, output, xmlReader);

            } else {
                closeQh2Text(tag, output, xmlReader);
            }
        } else if (tag.toLowerCase().equals("qh3")) {
            if (opening) {
                openQh3Text(tag, output, xmlReader);

            } else {
                closeQh3Text(tag, output, xmlReader);
            }
        } else if (tag.toLowerCase().equals("qh5")) {
            if (opening) {
                openQh5Text(tag, output, xmlReader);

            } else {
                closeQh5Text(tag, output, xmlReader);
            }
        } else if (tag.toLowerCase().equals("h1text")) {
            if (opening) {
                openH1Text(tag, output, xmlReader);

            } else {
                closeH1Text(tag, output, xmlReader);
            }
        } else if (tag.toLowerCase().equals("h2text")) {
            if (opening) {
                openH2Text(tag, output, xmlReader);

            } else {
                closeH2Text(tag, output, xmlReader);
            }
        } else if (tag.toLowerCase().equals("zwtext")) {
            if (opening) {
                openZwText(tag, output, xmlReader);

            } else {
                closeZwText(tag, output, xmlReader);
            }
        } else if (tag.toLowerCase().equals("strong1")) {
            if (opening) {
                markStart(tag, output, xmlReader);
            } else {
                closeStrong(tag, output, xmlReader);
            }
        } else if (tag.toLowerCase().equals("mineol") ||
                tag.toLowerCase().equals("mineli") ||
                tag.toLowerCase().equals("mineul")) {
            if (opening) {
                openList(tag, output, xmlReader);
                // Pushed after openList runs, so for mineul and mineol the start lies after the
                // newline it appended. For mineli it is the item's first character.
                listStartStack.push(output.length());
            } else {
                // A close with no matching open falls back to offset 0, the start of the output.
                int listStartIndex = listStartStack.isEmpty() ? 0 : listStartStack.pop();
                closeListTag(listStartIndex, output.length(), tag.toLowerCase(), output, xmlReader);
            }
        }
    }

    /**
     * 只要是标记为strong1,进入这个方法
     */
    private void markStart(String tag, Editable output, XMLReader xmlReader) {
        // strong1 adds no text at either end, so the typeface span covers exactly the enclosed
        // text.
        spanStart = output.length();
    }

    /**
     * 只要是标记为strong1,进入这个方法
     */
    private void closeStrong(String tag, Editable output, XMLReader xmlReader) {
        spanEnd = output.length();
        // Lays the span object returned by createMediumFont. With exclusive edges, text appended
        // after the close is not absorbed into it.
        output.setSpan(TypefaceManager.getInstance(ProApplication.getAppContext()).createMediumFont(), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openH1Text(String tag, Editable output, XMLReader xmlReader) {
        // The start is taken before the newline, so the newline falls inside the hidden span.
        spanStart = output.length();
        output.append("\n");
    }

    private void closeH1Text(String tag, Editable output, XMLReader xmlReader) {
        spanEnd = output.length();
        // A 1 dip size in a transparent color makes h1text content, its leading newline included,
        // take almost no height and not show.
        output.setSpan(new AbsoluteSizeSpan(1, true), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openH2Text(String tag, Editable output, XMLReader xmlReader) {
        spanStart = output.length();
        output.append("\n");
    }

    private void closeH2Text(String tag, Editable output, XMLReader xmlReader) {
        spanEnd = output.length();
        // Hidden the same way as h1text.
        output.setSpan(new AbsoluteSizeSpan(1, true), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void closeZwText(String tag, Editable output, XMLReader xmlReader) {
        spanEnd = output.length();
        // zwtext is hidden the same way as h1text.
        output.setSpan(new AbsoluteSizeSpan(1, true), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openZwText(String tag, Editable output, XMLReader xmlReader) {
        spanStart = output.length();
        output.append("\n");
    }

    private void closeQh5Text(String tag, Editable output, XMLReader xmlReader) {
        spanEnd = output.length();
        // Heading sizes here, in dip: qh5 13, qh3 16, qh2 18, qh1 22.
        output.setSpan(new AbsoluteSizeSpan(13, true), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.setSpan(new ForegroundColorSpan(Color.parseColor("#888888")), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    private void openQh5Text(String tag, Editable output, XMLReader xmlReader) {
        spanStart = output.length();
        output.append("\n");
    }

    private void closeQh3Text(String tag, Editable output, XMLReader xmlReader) {
        spanEnd = output.length();
        output.setSpan(new AbsoluteSizeSpan(16, true), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.setSpan(new ForegroundColorSpan(TEXT_COLOR), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    private void openQh3Text(String tag, Editable output, XMLReader xmlReader) {
        spanStart = output.length();
        output.append("\n");
    }

    private void openQh1Text(String tag, Editable output, XMLReader xmlReader) {
        spanStart = output.length();
        // A newline is added only once more than 5 characters exist. At length 3 nothing is added,
        // so a heading at the very top gets no blank line; at length 10 the newline is added
        // inside the span.
        if (spanStart > 5)
            output.append("\n");
    }

    private void closeQh1Text(String tag, Editable output, XMLReader xmlReader) {
        spanEnd = output.length();
        output.setSpan(new AbsoluteSizeSpan(22, true), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.setSpan(new ForegroundColorSpan(Color.parseColor("#212121")), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The typeface span is laid only when createMediumFont returns non-null, and the span
        // actually set comes from a second call.
        if (TypefaceManager.getInstance(ProApplication.getAppContext()).createMediumFont() != null) {
            output.setSpan(TypefaceManager.getInstance(ProApplication.getAppContext()).createMediumFont(), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Appended after the spans are set, so with exclusive edges the trailing newline stays
        // unstyled and the following text starts on a new line.
        output.append("\n");
    }

    private void openQh2Text(String tag, Editable output, XMLReader xmlReader) {
        spanStart = output.length();
        // Same rule as qh1: no leading newline while the output has 5 or fewer characters.
        if (spanStart > 5)
            output.append("\n");
    }

    private void closeQh2Text(String tag, Editable output, XMLReader xmlReader) {
        spanEnd = output.length();
        output.setSpan(new AbsoluteSizeSpan(18, true), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        output.setSpan(new ForegroundColorSpan(Color.parseColor("#212121")), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (TypefaceManager.getInstance(ProApplication.getAppContext()).createMediumFont() != null) {
            output.setSpan(TypefaceManager.getInstance(ProApplication.getAppContext()).createMediumFont(), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // As with qh1, the trailing newline stays outside the spans.
        output.append("\n");
    }

    private void openList(String tag, Editable output, XMLReader xmlReader) {
        // Only mineul and mineol change state. mineli and any other name reach the default branch
        // and do nothing here.
        switch (tag.toLowerCase()) {
            default:
            case "pre":
                break;
            case "mineul": // 无序列表
                unorderedListStack.push(true);
                // Saves the enclosing list's count before this list restarts at 0.
                listItemIndexStack.push(listItemIndex);
                listItemIndex = 0;
                // Puts the list's first item on a line of its own.
                output.append('\n');
                break;
            case "mineol": // 有序列表
                unorderedListStack.push(false);
                listItemIndexStack.push(listItemIndex);
                listItemIndex = 0;
                output.append('\n');
                break;
        }
    }

    private void closeListTag(int listStartIndex, int length, String tag,
                              Editable output, XMLReader xmlReader) {
        switch (tag.toLowerCase()) {
            case "mineul": // 无序列表
            case "mineol": // 有序列表
                // Each level counts its own items; closing a list brings back the enclosing list's
                // count.
                listItemIndex = listItemIndexStack.isEmpty() ? 0 : listItemIndexStack.pop();
                // Guarded so that an unmatched close does not throw EmptyStackException from pop.
                if (!unorderedListStack.isEmpty())
                    unorderedListStack.pop();
                break;
            case "mineli":
                // 列表项的序号，无序列表中为 -1
                int itemNumber = -1;
                // A true entry means unordered. An item outside any list keeps its text and newline
                // but gets no bullet.
                if (unorderedListStack.isEmpty() || unorderedListStack.peek()) {
                    // 无序列表
                    listItemIndex = 0;
                } else {
                    // 有序列表，序号递增
                    listItemIndex++;
                    // For example, the third mineli in a mineol gets 3, while in a mineul the
                    // number stays -1.
                    itemNumber = listItemIndex;
                }

                // Every item ends with a newline, so the next item starts on its own line even
                // when no span is laid.
                output.append('\n');

                // Display the list
                TextView view = viewRef.get();
                // Returns before the span when the view is gone or no list is open, but the
                // counter update above still stands.
                if (view == null || unorderedListStack.isEmpty())
                    return;

                // Depth is stack size minus one, so a top-level list gives 0 and a list nested
                // once gives 1. The span runs from the item's start to just past its newline.
                output.setSpan(new MarkDownBulletSpan(unorderedListStack.size() - 1, TEXT_COLOR,
                                itemNumber, view),
                        listStartIndex, output.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }
    }
}
