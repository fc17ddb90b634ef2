/*
 * Mutable holder for one user's account data, filled field by field through setters with no
 * validation. The id is a primitive int that reads 0 until it is set, while every other field is a
 * String that starts as null. toString builds its text from every field except password and
 * password2.
 */
package com.belratix.realTime.services.db.bean;

/**
 * A row of t_user; also the logged-in user kept in session attribute "session_userInfo".
 * roleId and orgId are the int columns read as Strings; password2 is the form's confirmation field only.
 */
public class UserInfo {

	private int id;
	private String username;
	private String password;
	/**
	 * Held beside password so that a caller can compare the two entries; nothing in this class
	 * compares them.
	 */
	private String password2;
	private String nickname;
	private String email;
	private String roleId;
	private String orgId;
	/**
	 * One string rather than a list, so splitting it into single group ids is left to the caller.
	 */
	private String groupIds;
	/**
	 * Stored as text; nothing here links it to a numeric user id.
	 */
	private String updateAccount;

	public UserInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword2() {
		return password2;
	}

	public void setPassword2(String password2) {
		this.password2 = password2;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}

	public String getUpdateAccount() {
		return updateAccount;
	}

	public void setUpdateAccount(String updateAccount) {
		this.updateAccount = updateAccount;
	}

	@Override
	public String toString() {
		// The passwords are left out of log lines.
		return "UserInfo [id=" + id + ", username=" + username + ", nickname=" + nickname + ", email=" + email
				+ ", roleId=" + roleId + ", orgId=" + orgId + ", groupIds=" + groupIds + ", updateAccount="
				+ updateAccount + "]";
	}

}
