/*
 * Adapts one SearchCriteria to Spring Data JPA's Specification for DockScheduleDbo. The repository
 * calls toPredicate while building its query, and several such specifications can be joined with
 * and/or.
 */
package com.elranix.dbp.persistence.specification;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.DockScheduleDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on dock schedules, applied to the field of DockScheduleDbo it names.
 */
public class DockScheduleSpecification implements Specification<DockScheduleDbo> {

    /**
     * Final and set once in the constructor, so an instance always applies the same term.
     */
    private final SearchCriteria criteria;

    public DockScheduleSpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<DockScheduleDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, builder);
    }
}
