/* Stand-in for the Facebook SDK 3 GraphUser (not the vendor's code): the /me user, known here by its id only. */
package com.facebook.model;

/**
 * A plain class here; in the SDK GraphUser is an interface.
 */
public class GraphUser
{
	private final String id;

	public GraphUser(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return "GraphUser{id=" + id + "}";
	}
}
