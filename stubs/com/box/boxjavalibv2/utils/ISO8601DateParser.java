/*
 * Stand-in for the Box SDK's com.box.boxjavalibv2.utils.ISO8601DateParser (the Box client
 * library, not to be had here). Parses ISO 8601 dates and times as Box writes them
 * ("2013-04-08T15:04:11-07:00"): a date, optionally a time with seconds and fractions, and a
 * zone as Z, +hh:mm, +hhmm or +hh. A time without a zone is taken as UTC.
 */
package com.box.boxjavalibv2.utils;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

public class ISO8601DateParser {
	private static final DateTimeFormatter FORMAT = new DateTimeFormatterBuilder()
			.append(DateTimeFormatter.ISO_LOCAL_DATE)
			.optionalStart()
			.appendLiteral('T')
			.append(DateTimeFormatter.ISO_LOCAL_TIME)
			.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
			.optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
			.optionalStart().appendOffset("+HH", "Z").optionalEnd()
			.optionalEnd()
			.toFormatter();

	public static Date parse(String input) throws ParseException {
		if (input == null) {
			throw new ParseException("no date", 0);
		}
		try {
			TemporalAccessor t = FORMAT.parseBest(input.trim(), OffsetDateTime::from, LocalDateTime::from, LocalDate::from);
			if (t instanceof OffsetDateTime) {
				return Date.from(((OffsetDateTime) t).toInstant());
			}
			if (t instanceof LocalDateTime) {
				return Date.from(((LocalDateTime) t).toInstant(ZoneOffset.UTC));
			}
			return Date.from(((LocalDate) t).atStartOfDay(ZoneOffset.UTC).toInstant());
		} catch (DateTimeParseException e) {
			throw new ParseException(input, e.getErrorIndex());
		}
	}
}
