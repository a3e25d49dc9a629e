package com.elranix.dbp.persistence.specification;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on user activity rows, on a field of UserActivityDbo named as in the entity.
 */
public class UserActivitySpecification implements Specification<UserActivityDbo> {

    private final SearchCriteria criteria;

    public UserActivitySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<UserActivityDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, builder);
    }
}
