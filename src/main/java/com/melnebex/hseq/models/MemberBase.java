/*
 * Adds a MemberAttributes holder, null until it is set, to what ReturnModel carries.
 */
package com.melnebex.hseq.models;

public class MemberBase extends ReturnModel {
	private MemberAttributes memberAttributes;

	public MemberAttributes getMemberAttributes() {
		return memberAttributes;
	}

	public void setMemberAttributes(MemberAttributes memberAttributes) {
		this.memberAttributes = memberAttributes;
	}
}
