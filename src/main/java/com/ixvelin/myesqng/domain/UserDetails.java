/*
 * Keeps the signed-in user's profile, subscription and document-expiry values as strings on the
 * process-wide Application object, so every component that casts its application context to this
 * type reads and writes the same copy. Values live only in memory for the life of the process.
 * Each field reads null until its setter runs, and each setter overwrites with no check.
 */
package com.ixvelin.myesqng.domain;

import android.app.Application;

/**
 * The application object: the signed-in user's details, filled by the Dashboard, the MemberPlus
 * dashboard and My profile, and read by the screens after them.
 */
public class UserDetails extends Application {
	/**
	 * A count held as text: it is never parsed or incremented here, only replaced by its setter.
	 */
	private String appointmentCount;
	private String dateOfBirth;
	private String email;
	private String firstName;
	/**
	 * fullName is set on its own and is not derived from firstName and lastName, so changing those
	 * leaves it as it was.
	 */
	private String fullName;
	/**
	 * The expiry and billing dates in this class are stored as given, with no format enforced, so
	 * readers must parse them themselves.
	 */
	private String i94ExpiryDate;
	private String id;
	private String immigrationStatus;
	/**
	 * Kept as text rather than a boolean, so a reader has to compare it with the exact string the
	 * setter received.
	 */
	private String isAdmin;
	private String lastName;
	private String memberPlusLocation;
	private String myesqLocation;
	private String myEsqUserId;
	private String nextBillingDate;
	/**
	 * Like isAdmin, a flag carried as a string.
	 */
	private String paidOrUnpaid;
	private String passportExpiryDate;
	private String phone;
	/**
	 * Holds whatever string was set; this class neither loads nor checks an image.
	 */
	private String profileImage;
	private String subscribed;
	/**
	 * An amount as text, so no currency, rounding or number format is applied here.
	 */
	private String subscriptionAmount;
	private String subscriptionEndDate;
	private String subscriptionOnDate;
	/**
	 * userId, id and myEsqUserId are separate fields; setting one never changes the others.
	 */
	private String userId;
	private String username;
	private String userOrgAccessType;
	private String userOrgId;
	private String userType;
	private String visaStickerExpiryDate;
	private String workLocation;

	public String getAppointmentCount() {
		return appointmentCount;
	}

	public void setAppointmentCount(String appointmentCount) {
		this.appointmentCount = appointmentCount;
	}


	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getI94ExpiryDate() {
		return i94ExpiryDate;
	}

	public void setI94ExpiryDate(String i94ExpiryDate) {
		this.i94ExpiryDate = i94ExpiryDate;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImmigrationStatus() {
		return immigrationStatus;
	}

	public void setImmigrationStatus(String immigrationStatus) {
		this.immigrationStatus = immigrationStatus;
	}

	public String getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(String isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMemberPlusLocation(String memberPlusLocation) {
		this.memberPlusLocation = memberPlusLocation;
	}

	public void setMyesqLocation(String myesqLocation) {
		this.myesqLocation = myesqLocation;
	}

	public void setMyEsqUserId(String myEsqUserId) {
		this.myEsqUserId = myEsqUserId;
	}

	public String getNextBillingDate() {
		return nextBillingDate;
	}

	public void setNextBillingDate(String nextBillingDate) {
		this.nextBillingDate = nextBillingDate;
	}

	public String getPaidOrUnpaid() {
		return paidOrUnpaid;
	}

	public void setPaidOrUnpaid(String paidOrUnpaid) {
		this.paidOrUnpaid = paidOrUnpaid;
	}

	public String getPassportExpiryDate() {
		return passportExpiryDate;
	}

	public void setPassportExpiryDate(String passportExpiryDate) {
		this.passportExpiryDate = passportExpiryDate;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getProfileImage() {
		return profileImage;
	}

	public void setProfileImage(String profileImage) {
		this.profileImage = profileImage;
	}

	public void setSubscribed(String subscribed) {
		this.subscribed = subscribed;
	}

	public String getSubscriptionAmount() {
		return subscriptionAmount;
	}

	public void setSubscriptionAmount(String subscriptionAmount) {
		this.subscriptionAmount = subscriptionAmount;
	}

	public String getSubscriptionEndDate() {
		return subscriptionEndDate;
	}

	public void setSubscriptionEndDate(String subscriptionEndDate) {
		this.subscriptionEndDate = subscriptionEndDate;
	}

	public String getSubscriptionOnDate() {
		return subscriptionOnDate;
	}

	public void setSubscriptionOnDate(String subscriptionOnDate) {
		this.subscriptionOnDate = subscriptionOnDate;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The appointment tests wait for this getter to return the logged-in username before they tap
	 * any Dashboard tile.
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserOrgAccessType(String userOrgAccessType) {
		this.userOrgAccessType = userOrgAccessType;
	}

	public void setUserOrgId(String userOrgId) {
		this.userOrgId = userOrgId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getVisaStickerExpiryDate() {
		return visaStickerExpiryDate;
	}

	public void setVisaStickerExpiryDate(String visaStickerExpiryDate) {
		this.visaStickerExpiryDate = visaStickerExpiryDate;
	}

	public void setWorkLocation(String workLocation) {
		this.workLocation = workLocation;
	}
}
