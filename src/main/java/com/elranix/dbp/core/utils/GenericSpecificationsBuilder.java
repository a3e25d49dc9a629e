package com.elranix.dbp.core.utils;

import java.util.Deque;
import java.util.LinkedList;
import java.util.function.Function;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.domain.Specifications;

/**
 * Joins the postfix terms of CriteriaParser into one specification, making each term a
 * specification through the converter. No terms give null, which matches every row.
 */
public class GenericSpecificationsBuilder<U> {

	public Specification<U> build(Deque<?> postfix, Function<SearchCriteria, Specification<U>> converter) {
		Deque<Specification<U>> stack = new LinkedList<>();
		for (Object item : postfix) {
			if (item instanceof SearchCriteria) {
				stack.push(converter.apply((SearchCriteria) item));
				continue;
			}
			Specification<U> right = stack.pop();
			Specification<U> left = stack.pop();
			stack.push("OR".equals(item) ? Specifications.where(left).or(right) : Specifications.where(left).and(right));
		}
		return stack.isEmpty() ? null : stack.pop();
	}
}
