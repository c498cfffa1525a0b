package com.talrilin.activity.entry;

/**
 * A group member as MemberManagerActivity builds it: a Member whose id, nickname, mail and mobile
 * are set under the names frdId, nick and email.
 */
public class FriendBean extends Member {

	private static final long serialVersionUID = 1L;

	String frdName;
	String alias;
	String type;
	FrdFaceBean frdFace;

	public String getFrdId() {
		return getId();
	}

	public void setFrdId(String frdId) {
		setId(frdId);
	}

	public String getNick() {
		return getNickname();
	}

	public void setNick(String nick) {
		setNickname(nick);
	}

	public String getEmail() {
		return getMail();
	}

	public void setEmail(String email) {
		setMail(email);
	}

	public void setFrdName(String frdName) {
		this.frdName = frdName;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFrdFace(FrdFaceBean frdFace) {
		this.frdFace = frdFace;
	}

}
