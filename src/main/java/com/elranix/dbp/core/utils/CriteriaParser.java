package com.elranix.dbp.core.utils;

import java.util.Deque;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.elranix.dbp.core.exceptions.NotAcceptableException;

/**
 * Reads a search parameter such as "name:abc AND version>2 OR active:true" into postfix order:
 * each term becomes a SearchCriteria, each AND or OR follows the two operands it joins, taken from
 * left to right. An empty or absent search gives an empty deque.
 */
public class CriteriaParser {

	private static final Pattern TERM = Pattern.compile("^(\\w+?)([:!><~])(.*)$");

	public Deque<Object> parse(String search) {
		Deque<Object> postfix = new LinkedList<>();
		if (search == null || search.trim().isEmpty()) {
			return postfix;
		}
		String operator = null;
		for (String token : search.trim().split("\\s+")) {
			if (token.equals("AND") || token.equals("OR")) {
				operator = token;
				continue;
			}
			Matcher matcher = TERM.matcher(token);
			if (!matcher.matches()) {
				throw new NotAcceptableException("Search term is not correct: " + token);
			}
			postfix.add(new SearchCriteria(matcher.group(1), matcher.group(2).charAt(0), matcher.group(3)));
			if (postfix.size() > 1) {
				postfix.add(operator == null ? "AND" : operator);
			}
			operator = null;
		}
		return postfix;
	}
}
