/*
 * Holds one purchased product's pricing, usage amounts and last-use time, and can be passed
 * between Android components as a Parcelable. Display labels are built from the duration code. Its
 * letters h, d and i are replaced with localized hour, day and minute words, then a plural suffix
 * and "Pass" are added depending on the amounts left or consumed. The burn screen label also shows
 * what remains once part has been consumed.
 */
package com.torsarix.wifi.payments;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torsarix.wifi.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Product implements Parcelable {

    private String name;
    private String duration;
    private String currency;
    private double amountBeforeTaxes;
    private double amountAfterTaxes;
    private double taxes;
    private String tax;
    private double amountConsumed;
    private double amountLeft;
    /**
     * Stored as milliseconds since the epoch so it parcels as a plain long; it stays 0 until
     * setLastUsage is called.
     */
    private long lastUsage;

    public final static String PAYMENT_CREDIT_CARD = "RBS";
    public final static String PAYMENT_GOOGLE_PLAY = "GooglePlay";
    public final static String PAYMENT_PAYPAL = "Paypal";

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels are read positionally, so this order must match the Parcel constructor exactly.
        // A new field must be added at the same place in both.
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeString(currency);
        dest.writeDouble(amountBeforeTaxes);
        dest.writeDouble(amountAfterTaxes);
        dest.writeDouble(taxes);
        dest.writeString(tax);
        dest.writeDouble(amountConsumed);
        dest.writeDouble(amountLeft);
        dest.writeLong(lastUsage);
    }

    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    public Product() {
    }

    /**
     * Reads fields back in the same order writeToParcel wrote them.
     */
    private Product(Parcel in) {
        name = in.readString();
        duration = in.readString();
        currency = in.readString();
        amountBeforeTaxes = in.readDouble();
        amountAfterTaxes = in.readDouble();
        taxes = in.readDouble();
        tax = in.readString();
        amountConsumed = in.readDouble();
        amountLeft = in.readDouble();
        lastUsage = in.readLong();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAmountBeforeTaxes() {
        return amountBeforeTaxes;
    }

    public void setAmountBeforeTaxes(double amountBeforeTaxes) {
        this.amountBeforeTaxes = amountBeforeTaxes;
    }

    public double getAmountAfterTaxes() {
        return amountAfterTaxes;
    }

    public void setAmountAfterTaxes(double amountAfterTaxes) {
        this.amountAfterTaxes = amountAfterTaxes;
    }

    public double getTaxes() {
        return taxes;
    }

    public void setTaxes(double taxes) {
        this.taxes = taxes;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public double getAmountConsumed() {
        return amountConsumed;
    }

    public void setAmountConsumed(double amountConsumed) {
        this.amountConsumed = amountConsumed;
    }

    public double getAmountLeft() {
        return amountLeft;
    }

    public void setAmountLeft(double amountLeft) {
        this.amountLeft = amountLeft;
    }

    public Date getLastUsage() {
        // Builds a new Date on each call, so a caller changing it does not change the product.
        return new Date(lastUsage);
    }

    public void setLastUsage(Date lastUsage) {
        // The argument must be non-null; only its millisecond value is kept.
        this.lastUsage = lastUsage.getTime();
    }

    @Override
    public String toString() {
        return "Product{" +
                "name='" + name + '\'' +
                ", duration='" + duration + '\'' +
                ", currency='" + currency + '\'' +
                ", amountBeforeTaxes=" + amountBeforeTaxes +
                ", amountAfterTaxes=" + amountAfterTaxes +
                ", taxes=" + taxes +
                ", tax='" + tax + '\'' +
                ", amountConsumed=" + amountConsumed +
                ", amountLeft=" + amountLeft +
                ", lastUsage=" + lastUsage +
                '}';
    }

    public String getMarketingNameForBurnScreen(Context context) {
        // duration must be non-null. For example, with a day string of "Day", "1d" becomes "1
        // Day".
        String productName = getDuration();
        String unit = "";

        if (productName.contains("h") ) {
            productName = productName.replace("h", " " + context.getString(R.string.hour) );
            // unit is set only for hours and days, so a minute duration shows no unit word in the
            // remaining-amount text.
            unit = "hour";
        }

        if (productName.contains("d") ) {
            productName = productName.replace("d", " " + context.getString(R.string.day) );
            unit = "day";
        }

        if (productName.contains("i") ) {
            productName = productName.replace("i", " " + context.getString(R.string.minute) );
        }

        boolean pluralS = false;

        // The plural follows the total amount bought, not the number inside the duration.
        Double totalAmount = this.getAmountLeft() + this.getAmountConsumed();
        if (totalAmount > 1.0) {
            pluralS = true;
        }

        // This holds when the consumed amount is zero, since left + 0.0 equals left, so an
        // untouched product gets the short label.
        if(totalAmount == this.getAmountLeft())
        {
            productName = String.format("%s%s Pass", productName, pluralS ? "s" : "");
        } else {
            // Example: duration "1d" with left 2.0 and consumed 1.0 gives a total of 3.0 and "1
            // Days Pass (2.0 days left)"; the double prints with its decimal.
            productName = String.format("%s%s Pass (%s %s%s left)", productName, pluralS ? "s" : "", this.getAmountLeft(), unit, this.getAmountLeft() > 1 ? "s" : "");
        }

        return productName;
    }

    public String getMarketingNameForUsedProductsScreen(Context context) {
        String productName = getProductName(context);
        boolean pluralS = false;

        // Formats with the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy" );
        String currentDateAndTime = sdf.format(this.getLastUsage());

        // Here the plural follows the consumed amount.
        if (this.getAmountConsumed() > 1.0) {
            pluralS = true;
        }
        // For "1 Day" with 2.0 consumed, this gives "1 Days Pass" followed by three spaces and the
        // formatted date.
        productName = String.format("%s%s Pass   %s", productName, pluralS ? "s" : "", currentDateAndTime);

        return productName;
    }


    public String getMarketingNameForCurrentProductsScreen(Context context) {
        String productName = getProductName(context);
        boolean pluralS = false;
        // Here the plural follows the amount left.
        if (this.getAmountLeft() > 1.0) {
            pluralS = true;
        }
        productName = String.format("%s%s Pass", productName, pluralS ? "s" : "");
        return productName;
    }

    /**
     * Applies the same letter replacements as the burn screen label, without tracking a unit.
     */
    private String getProductName(Context context) {
        String productName = getDuration();

        if (productName.contains("h") ) {
            productName = productName.replace("h", " " + context.getString(R.string.hour) );
        }

        if (productName.contains("d") ) {
            productName = productName.replace("d", " " + context.getString(R.string.day) );
        }

        if (productName.contains("i") ) {
            productName = productName.replace("i", " " + context.getString(R.string.minute) );
        }
        return productName;
    }
}
