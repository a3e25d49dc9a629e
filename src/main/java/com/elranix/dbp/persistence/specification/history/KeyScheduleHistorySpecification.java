package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.KeyScheduleHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on key schedule history rows. Fields of the embedded key (keyScheduleId,
 * revisionNumber) are searchable by their own names.
 */
public class KeyScheduleHistorySpecification implements Specification<KeyScheduleHistoryDbo> {

    private final SearchCriteria criteria;

    public KeyScheduleHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<KeyScheduleHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "keyScheduleHistoryPKDbo", builder);
    }
}
