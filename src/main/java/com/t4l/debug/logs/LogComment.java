/*
 * Holds a log comment's text, author and time in final fields. Dates are copied both in and out,
 * so no caller's Date can change the comment. Null text or author is stored as an empty string, so
 * equals and hashCode need no null checks.
 */
package com.t4l.debug.logs;

import java.util.Date;

/**
 * A comment that someone added to a log: its text, its author and when it was written.
 * Comments are immutable; two comments are equal when all three parts are equal.
 */
public class LogComment
{
	private final String content;
	private final String author;
	private final Date date;

	/**
	 * Creates a comment written now.
	 */
	public LogComment(String content, String author)
	{
		this(content, author, new Date());
	}

	public LogComment(String content, String author, Date date)
	{
		// Only the date must be non-null; null content or author is accepted and stored as "".
		if(date==null)
			throw new NullPointerException();
		this.content = content==null ? "" : content;
		this.author = author==null ? "" : author;
		this.date = new Date(date.getTime());
	}

	public String getContent()
	{
		return content;
	}

	public String getAuthor()
	{
		return author;
	}

	/**
	 * @return a copy of the date this comment was written.
	 */
	public Date getDate()
	{
		return new Date(date.getTime());
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof LogComment))
			return false;
		LogComment c = (LogComment)obj;
		return content.equals(c.content) && author.equals(c.author) && date.equals(c.date);
	}

	@Override
	public int hashCode()
	{
		// The weights 31 and 961 (31 squared) mix the three hashes; equal comments have equal
		// parts and so equal hashes.
		return content.hashCode() + 31*author.hashCode() + 961*date.hashCode();
	}

	@Override
	public String toString()
	{
		return "LogComment[ author=" + author + ", date=" + date + ", content=" + content + " ]";
	}
}
