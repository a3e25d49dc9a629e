package com.elranix.dbp.core.utils;

import java.util.Date;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.joda.time.DateTime;

/**
 * One term of a search parameter: a field, an operation and a value, as CriteriaParser reads them.
 * Operations: ':' equal, '!' not equal, '>' greater, '<' less, '~' like (the value is contained).
 */
public class SearchCriteria {

	private final String key;
	private final char operation;
	private final String value;

	public SearchCriteria(String key, char operation, String value) {
		this.key = key;
		this.operation = operation;
		this.value = value;
	}

	public Predicate toPredicate(Root<?> root, CriteriaBuilder builder) {
		return toPredicate(root, null, builder);
	}

	/**
	 * Builds the predicate on the field of the entity, or on the field of its embedded id when the
	 * entity itself has no field of that name.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Predicate toPredicate(Root<?> root, String embeddedId, CriteriaBuilder builder) {
		Path path;
		try {
			path = root.get(key);
		} catch (IllegalArgumentException e) {
			if (embeddedId == null) {
				throw e;
			}
			path = root.get(embeddedId).get(key);
		}
		Comparable typed = convert(path.getJavaType());
		switch (operation) {
		case '!':
			return builder.notEqual(path, typed);
		case '>':
			return builder.greaterThan(path, typed);
		case '<':
			return builder.lessThan(path, typed);
		case '~':
			return builder.like(path.as(String.class), "%" + value + "%");
		default:
			return builder.equal(path, typed);
		}
	}

	private Comparable<?> convert(Class<?> type) {
		if (Date.class.isAssignableFrom(type)) {
			return new DateTime(value).toDate();
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(value);
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value);
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(value);
		}
		return value;
	}
}
