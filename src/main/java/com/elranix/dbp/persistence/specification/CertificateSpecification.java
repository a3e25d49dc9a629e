/*
 * Wraps one SearchCriteria as a Spring Data JPA Specification over CertificateDbo. That lets it be
 * passed to a repository's specification queries or combined with other specifications.
 */
package com.elranix.dbp.persistence.specification;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.CertificateDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on CertificateDbo fields.
 */
public class CertificateSpecification implements Specification<CertificateDbo> {

	private final SearchCriteria criteria;

	public CertificateSpecification(SearchCriteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Predicate toPredicate(Root<CertificateDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
		// The predicate is built by the criteria from the root and builder alone.
		return criteria.toPredicate(root, builder);
	}
}
