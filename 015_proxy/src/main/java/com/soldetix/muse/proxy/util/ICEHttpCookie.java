/*
 * Serializable holder for the attributes of one cookie, created with name and value and filled by
 * setters afterwards. Nothing here parses or validates: domain, path, expiry date, SameSite and
 * Priority are kept as given strings, and only max-age, counted from construction time, decides
 * hasExpired. The nested enums turn attribute text into constants without regard to case, falling
 * back to NOT_SET.
 */
package com.soldetix.muse.proxy.util;

import java.io.Serializable;

/**
 * An HTTP cookie with the attributes of the Set-Cookie header (RFC 6265) and of the older
 * Set-Cookie2 header (comment, comment URL, discard, port list, version). A max-age of -1 means
 * that none was given.
 */
public class ICEHttpCookie implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The SameSite attribute; NOT_SET, read from a missing or unknown value, writes none.
	 */
	public static enum SameSite
	{
		/**
		 * NOT_SET has a null value, so fromString never returns it through a match, only as the
		 * fallback.
		 */
		NOT_SET(null), STRICT("Strict"), LAX("Lax"), NONE("None");

		private final String value;

		private SameSite(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		public static SameSite fromString(String text)
		{
			for (SameSite sameSite : values())
			{
				// Text is trimmed and compared ignoring case, so " lax" gives LAX; null text is
				// compared with null, which equalsIgnoreCase rejects, so it gives NOT_SET.
				if (sameSite.value != null && sameSite.value.equalsIgnoreCase(text == null ? null : text.trim()))
				{
					return sameSite;
				}
			}
			return NOT_SET;
		}
	}

	/**
	 * The Priority attribute; NOT_SET, read from a missing or unknown value, writes none.
	 */
	public static enum Priority
	{
		NOT_SET(null), LOW("Low"), MEDIUM("Medium"), HIGH("High");

		private final String value;

		private Priority(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		public static Priority fromString(String text)
		{
			for (Priority priority : values())
			{
				// Same rule as SameSite: " HIGH " gives HIGH, any unknown text NOT_SET.
				if (priority.value != null && priority.value.equalsIgnoreCase(text == null ? null : text.trim()))
				{
					return priority;
				}
			}
			return NOT_SET;
		}
	}

	private String name = null;
	private String value = null;
	private String domain = null;
	private String path = null;
	/**
	 * Kept as the header text; hasExpired does not read it.
	 */
	private String expirationDate = null;
	/**
	 * -1 marks no max-age, 0 means expired at once, positive values are seconds.
	 */
	private long maxAge = -1;
	private boolean secure = false;
	private boolean httpOnly = false;
	private boolean hostOnly = false;
	/**
	 * Stored as text, not as the SameSite enum; SameSite.fromString turns such text into a
	 * constant.
	 */
	private String sameSite = null;
	private String priority = null;
	private String comment = null;
	private String commentURL = null;
	private boolean discard = false;
	private String portlist = null;
	/**
	 * 0 unless set; the Set-Cookie2 attributes above likewise default to null or false.
	 */
	private int version = 0;

	/**
	 * When the cookie was created; max-age counts from here.
	 */
	private long whenCreated = System.currentTimeMillis();

	public ICEHttpCookie(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * True when the max-age is 0, or has passed since the cookie was created. A cookie without
	 * max-age never expires by it.
	 */
	public boolean hasExpired()
	{
		if (maxAge == 0)
		{
			return true;
		}
		// Example: maxAge 60, created at time T, is expired once more than 60000 ms have passed
		// after T; any negative maxAge, like the -1 default, never expires here.
		return maxAge > 0 && System.currentTimeMillis() - whenCreated > maxAge * 1000L;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * The cookie as a Cookie request header carries it: name=value.
	 */
	@Override
	public String toString()
	{
		// Only name and value are written; a null value prints as "name=null".
		return name + "=" + value;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public long getMaxAge()
	{
		return maxAge;
	}

	public void setMaxAge(long maxAge)
	{
		// A later change still counts from the creation time, not from this call.
		this.maxAge = maxAge;
	}

	public boolean getSecure()
	{
		return secure;
	}

	public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	public boolean isHTTPOnly()
	{
		return httpOnly;
	}

	public void setHTTPOnly(boolean httpOnly)
	{
		this.httpOnly = httpOnly;
	}

	public boolean isHostOnly()
	{
		return hostOnly;
	}

	public void setHostOnly(boolean hostOnly)
	{
		this.hostOnly = hostOnly;
	}

	public String getSameSite()
	{
		return sameSite;
	}

	public void setSameSite(String sameSite)
	{
		this.sameSite = sameSite;
	}

	public String getPriority()
	{
		return priority;
	}

	public void setPriority(String priority)
	{
		this.priority = priority;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getCommentURL()
	{
		return commentURL;
	}

	public void setCommentURL(String commentURL)
	{
		this.commentURL = commentURL;
	}

	public boolean getDiscard()
	{
		return discard;
	}

	public void setDiscard(boolean discard)
	{
		this.discard = discard;
	}

	public String getPortlist()
	{
		return portlist;
	}

	public void setPortlist(String portlist)
	{
		this.portlist = portlist;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
