/*
 * Wraps one SearchCriteria as a Spring Data JPA Specification over KeyDbo, so a repository query
 * can filter keys by a single term.
 */
package com.elranix.dbp.persistence.specification;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.KeyDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on KeyDbo fields.
 */
public class KeySpecification implements Specification<KeyDbo> {

	private final SearchCriteria criteria;

	public KeySpecification(SearchCriteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Predicate toPredicate(Root<KeyDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
		// The criteria builds the predicate from the root and builder alone, with no embedded-key
		// path, unlike the history specifications, which pass the name of their key field.
		return criteria.toPredicate(root, builder);
	}
}
