/*
 * Wraps one SearchCriteria as a Spring Data JPA Specification over KeyScheduleDbo, so a repository
 * query can filter key schedules by a single term.
 */
package com.elranix.dbp.persistence.specification;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on key schedules, applied to the field of KeyScheduleDbo it names.
 */
public class KeyScheduleSpecification implements Specification<KeyScheduleDbo> {

    /**
     * Final and set once, so every call to toPredicate builds its predicate from the same term.
     */
    private final SearchCriteria criteria;

    public KeyScheduleSpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<KeyScheduleDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        // No embedded-key path is given here, unlike the history specifications, which pass the
        // name of their key field as the second argument.
        return criteria.toPredicate(root, builder);
    }
}
