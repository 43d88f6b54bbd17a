/*
 * Describes a product as a bag of strings, prices and flags, filled through setters and carried
 * between Android components as a Parcelable. writeToParcel and the private Parcel constructor
 * must stay in lockstep, because a parcel stores values by position, not by name.
 * getProductUnitsInUserReadableForm turns the ISO-8601 duration in the unit field into text such
 * as "2 Hours 30 Minutes".
 */
package com.torsarix.cm.lib.core.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

public class Product implements Parcelable {
    private String mPassID;
    private String mProductName;
    private String mProductDescription;
    private String mValidityStart;
    private String mValidityEnd;
    private String mType;
    private String mUnit;
    /**
     * Price before tax; the tax is kept separately in mTaxAmount and mTaxPercentage, and no method
     * here adds them together.
     */
    private double mPriceWithoutTaxes;
    private double mTaxAmount;
    private String mPriceCurrency;
    private String mTaxName;
    private double mTaxPercentage;
    private boolean mBeingBurnt;
    /**
     * Unit counts are held as strings and are never parsed in this class.
     */
    private String mUnitsAvailable;
    private String mUnitsRemaining;
    private String mValidityPeriod;
    private String mAssignDate;
    private long mOrderTimestamp;

    /**
     * Writes all 18 fields in declaration order; adding, removing or reordering a field here
     * without the same change in the Parcel constructor shifts every later read and corrupts the
     * restored object.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPassID);
        dest.writeString(mProductName);
        dest.writeString(mProductDescription);
        dest.writeString(mValidityStart);
        dest.writeString(mValidityEnd);
        dest.writeString(mType);
        dest.writeString(mUnit);
        dest.writeDouble(mPriceWithoutTaxes);
        dest.writeDouble(mTaxAmount);
        dest.writeString(mPriceCurrency);
        dest.writeString(mTaxName);
        dest.writeDouble(mTaxPercentage);
        // Parcel has no boolean writer used here, so the flag travels as one byte, 1 for true and
        // 0 for false.
        dest.writeByte((byte) (mBeingBurnt ? 1 : 0));
        dest.writeString(mUnitsAvailable);
        dest.writeString(mUnitsRemaining);
        dest.writeString(mValidityPeriod);
        dest.writeString(mAssignDate);
        // The long goes last, so it must also be the last value read back.
        dest.writeLong(mOrderTimestamp);
    }

    /**
     * Leaves every string null, every double 0.0 and the flag false until the setters run.
     */
    public Product() {

    }

    /**
     * Reads values in exactly the order writeToParcel wrote them; reached only through CREATOR.
     */
    private Product(Parcel in) {
        mPassID = in.readString();
        mProductName = in.readString();
        mProductDescription = in.readString();
        mValidityStart = in.readString();
        mValidityEnd = in.readString();
        mType = in.readString();
        mUnit = in.readString();
        mPriceWithoutTaxes = in.readDouble();
        mTaxAmount = in.readDouble();
        mPriceCurrency = in.readString();
        mTaxName = in.readString();
        mTaxPercentage = in.readDouble();
        // Any nonzero byte reads as true, matching the 1 or 0 written for mBeingBurnt.
        mBeingBurnt = in.readByte() != 0;
        mUnitsAvailable = in.readString();
        mUnitsRemaining = in.readString();
        mValidityPeriod = in.readString();
        mAssignDate = in.readString();
        mOrderTimestamp = in.readLong();
    }

    /**
     * Required by the Parcelable contract: the platform looks up this static field to rebuild
     * Product instances and arrays of them.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getPassID() {
        return mPassID;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductDescription() {
        return mProductDescription;
    }

    /**
     * Returns mValidityStart; the getter is named getValidFrom while the setter is
     * setValidityStart, but both address the same field.
     */
    public String getValidFrom() {
        return mValidityStart;
    }

    /**
     * Returns mValidityEnd, paired with setValidityEnd despite the different name.
     */
    public String getValidTo() {
        return mValidityEnd;
    }

    public String getType() {
        return mType;
    }

    public String getUnit() {
        return mUnit;
    }

    public double getPriceWithoutTaxes() {
        return mPriceWithoutTaxes;
    }

    public double getTaxAmount() {
        return mTaxAmount;
    }

    public String getPriceCurrency() {
        return mPriceCurrency;
    }

    public String getTaxName() {
        return mTaxName;
    }

    public double getTaxPercentage() {
        return mTaxPercentage;
    }

    public boolean getBeingBurnt() {
        return mBeingBurnt;
    }

    public String getUnitsRemaining() {
        return mUnitsRemaining;
    }
    public String getUnitsAvailable() {
        return mUnitsAvailable;
    }

    public String getValidityPeriod() {
        return mValidityPeriod;
    }

    public String getAssignDate() {
        return mAssignDate;
    }

    /**
     * Parses mUnit as an ISO-8601 period with Joda-Time's standard format and renders only its
     * days, hours and minutes, each with a singular or plural word. For "P1DT2H30M" the result is
     * "1 Day 2 Hours 30 Minutes", and "PT1H" gives "1 Hour". Years, months, weeks and seconds are
     * not rendered, so a period with none of the three fields above zero returns an empty string.
     * Input the parser rejects makes parsePeriod throw.
     */
    public String getProductUnitsInUserReadableForm() {
        String unit = getUnit();

        Period period = ISOPeriodFormat.standard().parsePeriod(unit);

        StringBuilder sb = new StringBuilder();


        // Records whether days were written so the hours part knows to add a separating space.
        boolean hasStringStartedForDays = false;
        if (period.getDays() > 0) {
            hasStringStartedForDays = true;
            sb.append(period.getDays());
            if (period.getDays() > 1) {
                sb.append(" Days");
            } else {
                sb.append(" Day");
            }
        }

        // Fields are not normalized: "PT36H" renders as "36 Hours", not as days plus hours.
        if (period.getHours() > 0) {
            if (hasStringStartedForDays) {
                sb.append(" ");
            }
            sb.append(period.getHours());
            if (period.getHours() > 1) {
                sb.append(" Hours");
            } else {
                sb.append(" Hour");
            }
        }

        if (period.getMinutes() > 0) {
            // A space is needed if days or hours came first; "P1DT5M" skips hours and still yields
            // "1 Day 5 Minutes".
            if (hasStringStartedForDays || period.getHours() > 0) {
                sb.append(" ");
            }
            sb.append(period.getMinutes());
            if (period.getMinutes() > 1) {
                sb.append(" Minutes");
            } else {
                sb.append(" Minute");
            }
        }

        return sb.toString();
    }

    public long getOrderTimestamp() {
        return mOrderTimestamp;
    }

    public void setPassID(String passID) {
        mPassID = passID;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public void setProductDescription(String productDescription) {
        mProductDescription = productDescription;
    }

    public void setValidityStart(String validityStart) {
        mValidityStart = validityStart;
    }

    public void setValidityEnd(String validityEnd) {
        mValidityEnd = validityEnd;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setPriceWithoutTaxes(double priceWithoutTaxes) {
        mPriceWithoutTaxes = priceWithoutTaxes;
    }

    public void setTaxAmount(double taxAmount) {
        mTaxAmount = taxAmount;
    }

    public void setPriceCurrency(String priceCurrency) {
        mPriceCurrency = priceCurrency;
    }

    public void setTaxName(String taxName) {
        mTaxName = taxName;
    }

    public void setTaxPercentage(double taxPercentage) {
        mTaxPercentage = taxPercentage;
    }

    public void setBeingBurnt(boolean beingBurnt) {
        mBeingBurnt = beingBurnt;
    }

    public void setUnitsAvailable(String unitsAvailable) {
        mUnitsAvailable = unitsAvailable;
    }

    public void setUnitsRemaining(String unitsRemaining) {
        mUnitsRemaining = unitsRemaining;
    }

    public void setValidityPeriod(String validityPeriod) {
        mValidityPeriod = validityPeriod;
    }

    public void setAssignDate(String assignDate) {
        mAssignDate = assignDate;
    }

    public void setOrderTimestamp(long orderTimestamp) {
        mOrderTimestamp = orderTimestamp;
    }


    /**
     * Prints every field for logging; the two unit counts appear without the quotes put around the
     * other strings.
     */
    @Override
    public String toString() {
        return "Product{" +
                "mPassID='" + mPassID + '\'' +
                ", mProductName='" + mProductName + '\'' +
                ", mProductDescription='" + mProductDescription + '\'' +
                ", mValidityStart='" + mValidityStart + '\'' +
                ", mValidityEnd='" + mValidityEnd + '\'' +
                ", mType='" + mType + '\'' +
                ", mUnit='" + mUnit + '\'' +
                ", mPriceWithoutTaxes=" + mPriceWithoutTaxes +
                ", mTaxAmount=" + mTaxAmount +
                ", mPriceCurrency='" + mPriceCurrency + '\'' +
                ", mTaxName='" + mTaxName + '\'' +
                ", mTaxPercentage=" + mTaxPercentage +
                ", mBeingBurnt=" + mBeingBurnt +
                ", mUnitsAvailable=" + mUnitsAvailable +
                ", mUnitsRemaining=" + mUnitsRemaining +
                ", mValidityPeriod='" + mValidityPeriod + '\'' +
                ", mAssignDate='" + mAssignDate + '\'' +
                ", mOrderTimestamp=" + mOrderTimestamp +
                '}';
    }
}
