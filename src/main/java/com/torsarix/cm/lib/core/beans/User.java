/*
 * Models a user account as a mutable record: identity and status strings, validity dates, a
 * communications flag, one billing-details record and lists of nested records for attributes,
 * contacts, credentials, payment details and tax identifiers. Every getter returns the stored
 * object itself, so a caller that edits a returned list or Date changes this User. Fields start
 * null, or false for the flags, until set, and no method checks values or links the nested records
 * to one another.
 */
package com.torsarix.cm.lib.core.beans;

import java.util.Date;
import java.util.List;

/**
 * This is a POJO(plain old java object) class whose instances represent
 * a user account.
 */
public class User {
    /**
     * Identifier strings are stored exactly as given; the setters check neither format nor
     * uniqueness.
     */
    private String mUuid;

    private String mExternalID;

    /**
     * Status is a free string; this class defines no allowed values.
     */
    private String mAccountStatus;

    /**
     * Name and value pairs, each fixed once built because AccountAttribute has no setters.
     */
    private List<AccountAttribute> mAccountAttributes;

    /**
     * A single record rather than a list; null until setBillingDetails runs.
     */
    private BillingDetails mBillingDetails;

    private List<Contact> mContacts;

    private List<Credential> mCredentials;

    private List<PaymentDetail> mPaymentDetails;

    private List<TaxIdentifier> mTaxIdentifiers;

    /**
     * Validity window as two Date objects; no ordering between them is enforced here.
     */
    private Date mValidFrom;

    private Date mValidTo;

    /**
     * Defaults to false until setAcceptCommunications is called.
     */
    private boolean mAcceptCommunications;

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String mUuid) {
        this.mUuid = mUuid;
    }

    public String getExternalID() {
        return mExternalID;
    }

    public void setExternalID(String mExternalID) {
        this.mExternalID = mExternalID;
    }

    public String getAccountStatus() {
        return mAccountStatus;
    }

    public void setAccountStatus(String mAccountStatus) {
        this.mAccountStatus = mAccountStatus;
    }

    public List<AccountAttribute> getAccountAttributes() {
        return mAccountAttributes;
    }

    /**
     * Keeps the list reference passed in, so later edits to that list by the caller show up
     * through getAccountAttributes; the other list setters behave the same way.
     */
    public void setAccountAttributes(List<AccountAttribute> mAccountAttributes) {
        this.mAccountAttributes = mAccountAttributes;
    }

    public BillingDetails getBillingDetails() {
        return mBillingDetails;
    }

    public void setBillingDetails(BillingDetails mBillingDetails) {
        this.mBillingDetails = mBillingDetails;
    }

    public List<Contact> getContacts() {
        return mContacts;
    }

    public void setContacts(List<Contact> mContacts) {
        this.mContacts = mContacts;
    }

    public List<Credential> getCredentials() {
        return mCredentials;
    }

    public void setCredentials(List<Credential> mCredentials) {
        this.mCredentials = mCredentials;
    }

    public List<PaymentDetail> getPaymentDetails() {
        return mPaymentDetails;
    }

    public void setPaymentDetails(List<PaymentDetail> mPaymentDetails) {
        this.mPaymentDetails = mPaymentDetails;
    }

    public List<TaxIdentifier> getTaxIdentifiers() {
        return mTaxIdentifiers;
    }

    public void setTaxIdentifiers(List<TaxIdentifier> mTaxIdentifiers) {
        this.mTaxIdentifiers = mTaxIdentifiers;
    }

    /**
     * Returns the stored Date itself, so calling setTime on the result moves this user's validity
     * start.
     */
    public Date getValidFrom() {
        return mValidFrom;
    }

    public void setValidFrom(Date mValidFrom) {
        this.mValidFrom = mValidFrom;
    }

    public Date getValidTo() {
        return mValidTo;
    }

    /**
     * Stores the caller's Date object; changing that object afterward changes this user's validity
     * end as well.
     */
    public void setValidTo(Date mValidTo) {
        this.mValidTo = mValidTo;
    }

    public boolean isAcceptCommunications() {
        return mAcceptCommunications;
    }

    public void setAcceptCommunications(boolean mAcceptCommunications) {
        this.mAcceptCommunications = mAcceptCommunications;
    }

    /**
     * Name and value pair whose fields are set only in the constructor and have no setters.
     */
    public static class AccountAttribute {
        private String mName;

        private String mValue;

        public AccountAttribute(String name, String value) {
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Built with all three values at once, yet each can still be replaced through its setter.
     */
    public static class BillingDetails {
        private String mCurrency;

        private String mProfileName;

        private String mRsCycleName;

        public BillingDetails(String currency, String profileName, String rsCycleName) {
            mCurrency = currency;
            mProfileName = profileName;
            mRsCycleName = rsCycleName;
        }

        public String getCurrency() {
            return mCurrency;
        }

        public void setCurrency(String mCurrency) {
            this.mCurrency = mCurrency;
        }

        public String getProfileName() {
            return mProfileName;
        }

        public void setProfileName(String mProfileName) {
            this.mProfileName = mProfileName;
        }

        public String getRsCycleName() {
            return mRsCycleName;
        }

        public void setRsCycleName(String mRsCycleName) {
            this.mRsCycleName = mRsCycleName;
        }
    }

    /**
     * Has no constructor, so a new Contact has every field null until its setters run; all values
     * are plain strings with no format applied to email, phone, country or time zone.
     */
    public static class Contact {
        private String mContactID;

        /**
         * Three separate address lines, none required and each stored as given.
         */
        private String mAddressLine1;

        private String mAddressLine2;

        private String mAddressLine3;

        private String mCity;

        private String mContactTypeName;

        /**
         * Country is kept as an identifier string, not resolved to any locale object here.
         */
        private String mCountryID;

        private String mEmail;

        private String mFax;

        private String mFullName;

        private String mLanguage;

        /**
         * Two phone fields, each an unchecked string independent of the other.
         */
        private String mPhone1;

        private String mPhone2;

        private String mPostalCode;

        private String mTimeZone;

        private String mTitle;

        public String getContactID() {
            return mContactID;
        }

        public void setContactID(String mContactID) {
            this.mContactID = mContactID;
        }

        public String getAddressLine1() {
            return mAddressLine1;
        }

        public void setAddressLine1(String mAddressLine1) {
            this.mAddressLine1 = mAddressLine1;
        }

        public String getAddressLine2() {
            return mAddressLine2;
        }

        public void setAddressLine2(String mAddressLine2) {
            this.mAddressLine2 = mAddressLine2;
        }

        public String getAddressLine3() {
            return mAddressLine3;
        }

        public void setAddressLine3(String mAddressLine3) {
            this.mAddressLine3 = mAddressLine3;
        }

        public String getCity() {
            return mCity;
        }

        public void setCity(String mCity) {
            this.mCity = mCity;
        }

        public String getContactTypeName() {
            return mContactTypeName;
        }

        public void setContactTypeName(String mContactTypeName) {
            this.mContactTypeName = mContactTypeName;
        }

        public String getCountryID() {
            return mCountryID;
        }

        public void setCountryID(String mCountryID) {
            this.mCountryID = mCountryID;
        }

        public String getEmail() {
            return mEmail;
        }

        public void setEmail(String mEmail) {
            this.mEmail = mEmail;
        }

        public String getFax() {
            return mFax;
        }

        public void setFax(String mFax) {
            this.mFax = mFax;
        }

        public String getFullName() {
            return mFullName;
        }

        public void setFullName(String mFullName) {
            this.mFullName = mFullName;
        }

        public String getLanguage() {
            return mLanguage;
        }

        public void setLanguage(String mLanguage) {
            this.mLanguage = mLanguage;
        }

        public String getPhone1() {
            return mPhone1;
        }

        public void setPhone1(String mPhone1) {
            this.mPhone1 = mPhone1;
        }

        public String getPhone2() {
            return mPhone2;
        }

        public void setPhone2(String mPhone2) {
            this.mPhone2 = mPhone2;
        }

        public String getPostalCode() {
            return mPostalCode;
        }

        public void setPostalCode(String mPostalCode) {
            this.mPostalCode = mPostalCode;
        }

        public String getTimeZone() {
            return mTimeZone;
        }

        public void setTimeZone(String mTimeZone) {
            this.mTimeZone = mTimeZone;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }
    }

    /**
     * Pairs a type string with a user name and password, each null until set.
     */
    public static class Credential {
        private String mPassword;

        private String mType;

        private String mUserName;

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String mPassword) {
            this.mPassword = mPassword;
        }

        public String getType() {
            return mType;
        }

        public void setType(String mType) {
            this.mType = mType;
        }

        public String getUserName() {
            return mUserName;
        }

        public void setUserName(String mUserName) {
            this.mUserName = mUserName;
        }
    }

    /**
     * Each entry carries its own default flag, false until set; the User list does not coordinate
     * the flags between entries.
     */
    public static class PaymentDetail {
        private String mComments;

        private boolean mDefaultPayment;

        private String mPaymentSystemName;

        private String mValue;

        public String getComments() {
            return mComments;
        }

        public void setComments(String mComments) {
            this.mComments = mComments;
        }

        public String getPaymentSystemName() {
            return mPaymentSystemName;
        }

        public void setPaymentSystemName(String mPaymentSystemName) {
            this.mPaymentSystemName = mPaymentSystemName;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String mValue) {
            this.mValue = mValue;
        }

        /**
         * Returns the flag stored on this entry alone, without looking at any other entry.
         */
        public boolean isDefaultPayment() {
            return mDefaultPayment;
        }

        public void setDefaultPayment(boolean mDefaultPayment) {
            this.mDefaultPayment = mDefaultPayment;
        }
    }

    /**
     * Tax number together with the name of its number type, both plain strings null until set.
     */
    public static class TaxIdentifier {
        private String mTaxNumber;

        private String mTaxNumberTypeName;

        public String getTaxNumber() {
            return mTaxNumber;
        }

        public void setTaxNumber(String mTaxNumber) {
            this.mTaxNumber = mTaxNumber;
        }

        public String getTaxNumberTypeName() {
            return mTaxNumberTypeName;
        }

        public void setTaxNumberTypeName(String mTaxNumberTypeName) {
            this.mTaxNumberTypeName = mTaxNumberTypeName;
        }
    }
}
