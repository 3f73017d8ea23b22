/*
 * Holds a group of coupon-related strings: the app link, the coupon, the info and dialog-title
 * texts, and four Facebook texts. Each one is set and read independently, with no validation or
 * dependencies between them.
 */
package com.garsavex.models;

import java.io.Serializable;

public class CreateCouponModel implements Serializable {
	
	/**
	 * A fixed ID keeps previously serialized instances readable as long as it stays unchanged.
	 * Changing it makes Java serialization reject older streams with an InvalidClassException.
	 */
	private static final long serialVersionUID = -5289994953483742250L;
	
	/**
	 * Every field starts as null and the setters accept any value, so callers must handle null for
	 * any text that was never set.
	 */
	private String mAppLink = null;
	private String mCoupon = null;
	private String mInfoText = null;
	private String mDialogTitleText = null;
	private String mFacebookText = null;

	private String mFacebookTitle = null;
	private String mFacebookCaption = null;
	private String mFacebookDescription = null;
	
	public void setAppLink(String aAppLink){
		mAppLink = aAppLink;
	}
	
	public void setCoupon(String aCoupon){
		mCoupon = aCoupon;
	}
	
	public void setInfoText(String aInfoText){
		mInfoText = aInfoText;
	}

	public void setFacebookText(String aFacebookText){
		mFacebookText = aFacebookText;
	}
	
	public String getAppLink() {
		return mAppLink;
	}
	
	public String getInfoText() {
		return mInfoText;
	}

	public String getFacebookText() {
		return mFacebookText;
	}

	public String getCoupon() {
		return mCoupon;
	}
	
	public String getFacebookTitle() {
		return mFacebookTitle;
	}
	
	public void setFacebookTitle(String aFacebookTitle) {
		mFacebookTitle = aFacebookTitle;
	}

	public String getFacebookCaption() {
		return mFacebookCaption;
	}

	public void setFacebookCaption(String aFacebookCaption) {
		mFacebookCaption = aFacebookCaption;
	}

	public String getFacebookDescription() {
		return mFacebookDescription;
	}

	public void setFacebookDescription(String aFacebookDescription) {
		mFacebookDescription = aFacebookDescription;
	}

	public String getDialogTitleText() {
		return mDialogTitleText;
	}

	public void setDialogTitleText(String aDialogTitleText) {
		mDialogTitleText = aDialogTitleText;
	}

}
