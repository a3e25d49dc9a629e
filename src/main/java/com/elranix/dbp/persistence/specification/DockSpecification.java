/*
 * Wraps one SearchCriteria as a Spring Data JPA Specification over DockDbo, so a repository query
 * can filter docks by a single term.
 */
package com.elranix.dbp.persistence.specification;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.DockDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on DockDbo fields.
 */
public class DockSpecification implements Specification<DockDbo> {

	private final SearchCriteria criteria;

	public DockSpecification(SearchCriteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Predicate toPredicate(Root<DockDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
		// The criteria builds the predicate from the root and builder alone, with no embedded-key
		// path, unlike the history specifications, which pass the name of their key field.
		return criteria.toPredicate(root, builder);
	}
}
