package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.KeyScheduleItemHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on key schedule item history rows. Fields of the embedded key (keyScheduleItemId,
 * revisionNumber) are searchable by their own names.
 */
public class KeyScheduleItemHistorySpecification implements Specification<KeyScheduleItemHistoryDbo> {

    private final SearchCriteria criteria;

    public KeyScheduleItemHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<KeyScheduleItemHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "keyScheduleItemHistoryPKDbo", builder);
    }
}
