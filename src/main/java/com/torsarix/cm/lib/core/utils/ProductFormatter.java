/*
 * Turns a Product's ISO-8601 period strings into localized text, using string resources from the
 * supplied Context. productToString chooses the layout from the current style: either the unit
 * period alone, or that period followed by the remaining period in parentheses. Both periods go
 * through getTimeInUserReadableForm, which renders only the days, hours and minutes fields. The
 * style can be replaced through the setter, and later calls use the new value.
 */
package com.torsarix.cm.lib.core.utils;

import android.content.Context;

import com.torsarix.cm.lib.R;
import com.torsarix.cm.lib.core.beans.Product;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

public class ProductFormatter {

    public enum ProductFormatterStyle {
        /**
         * PRODUCT_FORMATTER_STYLE_SHORT - 1 day
         */
        PRODUCT_FORMATTER_STYLE_SHORT,

        /**
         * PRODUCT_FORMATTER_STYLE_LONG - 1 day
         */

        PRODUCT_FORMATTER_STYLE_LONG,

        /**
         *
         *PRODUCT_FORMATTER_STYLE_LONG_WITH_REMAINING_TIME  - 1 day (remaining time)
         */

        PRODUCT_FORMATTER_STYLE_LONG_WITH_REMAINING_TIME,
    }

    private ProductFormatterStyle mProductFormatterStyle;
    private Context mContext;

    public ProductFormatter(Context context, ProductFormatterStyle productFormatterStyle) {
        mProductFormatterStyle = productFormatterStyle;
        mContext = context;
    }

    public ProductFormatterStyle getProductFormatterStyle() {
        return mProductFormatterStyle;
    }

    public void setProductFormatterStyle(ProductFormatterStyle productFormatterStyle) {
        this.mProductFormatterStyle = productFormatterStyle;
    }

    /**
     * A null product yields an empty string rather than an exception.
     */
    public String productToString(Product product) {
        if (product == null) {
            return "";
        }

        switch (mProductFormatterStyle) {
            case PRODUCT_FORMATTER_STYLE_SHORT:{

                return getProductUnitsInUserReadableForm(product.getUnit());
            }
            case PRODUCT_FORMATTER_STYLE_LONG: {
                // The "%s" format adds nothing, so this style currently produces the same text as
                // the short style.
                return String.format("%s", getProductUnitsInUserReadableForm(product.getUnit()));
            }
            case PRODUCT_FORMATTER_STYLE_LONG_WITH_REMAINING_TIME: {
                // Example: a unit of "P1D" and a remaining value of "PT5H" produce the day_string
                // text, then a space, then the time_remaining text built around the hours_string
                // text, in parentheses.
                return String.format("%s (%s)", getProductUnitsInUserReadableForm(product.getUnit()), getRemainingTimeInUserReadableForm(product.getUnitsRemaining()));
            }
            default:
                return "";
        }

    }

    /**
     * Returns the remaining time unit
     *
     * @param isoPeriod ISO-8601 period of the product's remaining units
     * @return remaining time in readable form
     */
    private String getRemainingTimeInUserReadableForm(String isoPeriod) {
        // time_remaining is used as a format pattern, with the readable period as its single
        // argument.
        return String.format(mContext.getString(R.string.time_remaining), getTimeInUserReadableForm(isoPeriod));
    }

    /**
     * Method to get buy date
     */
    private String getBuyDate(String buyDate) {
        // Parses with the device's default locale and time zone, then reformats the result as a
        // locale-specific short date. A parse failure is logged through DLog.e, which is always
        // emitted, and the method returns an empty string.
        if(buyDate == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date parsedDate = null;
        try {
            parsedDate = sdf.parse(buyDate);
            return DateFormat.getDateInstance(DateFormat.SHORT).format(parsedDate);
        } catch (ParseException e) {
            DLog.e("Exception", "Exception", e);
            return "";
        }

    }

    private String getProductUnitsInUserReadableForm(String isoPeriod) {
        return getTimeInUserReadableForm(isoPeriod);
    }

    /**
     * Return parsed period in readable form
     *
     * @param isoPeriod ISO-8601 period
     * @return string value in readable form
     */
    private String getTimeInUserReadableForm(String isoPeriod) {
        if(isoPeriod == null) {
            return "";
        }
        // Joda's parser throws IllegalArgumentException on malformed text. Nothing here catches
        // it, so the exception reaches the caller of productToString.
        Period period = ISOPeriodFormat.standard().parsePeriod(isoPeriod);

        // Records whether any part has been appended yet, so a space is inserted only between
        // parts. The minutes block does not update it because no part follows minutes.
        boolean empty = true;

        StringBuilder builder = new StringBuilder();

        // Each field uses the singular resource for exactly 1 and the plural for values above 1.
        // Zero and negative values are skipped.
        if (period.getDays() > 0) {
            empty = false;

            if (period.getDays() > 1) {
                builder.append(String.format(mContext.getString(R.string.days_string), period.getDays()));
            } else {
                builder.append(String.format(mContext.getString(R.string.day_string), period.getDays()));
            }
        }

        if (period.getHours() > 0) {
            if (empty == false) {
                builder.append(" ");
            }

            if (period.getHours() > 1) {
                builder.append(String.format(mContext.getString(R.string.hours_string), period.getHours()));
            } else {
                builder.append(String.format(mContext.getString(R.string.hour_string), period.getHours()));
            }

            empty = false;
        }

        if (period.getMinutes() > 0) {
            if (empty == false) {
                builder.append(" ");
            }

            if (period.getMinutes() > 1) {
                builder.append(String.format(mContext.getString(R.string.minutes_string), period.getMinutes()));
            } else {
                builder.append(String.format(mContext.getString(R.string.minute_string), period.getMinutes()));
            }
        }

        // Only days, hours and minutes are rendered. "P1W", "P2M" and "PT30S" all return an empty
        // string, because their weeks, months and seconds fields are never read.
        return builder.toString();
    }
}
