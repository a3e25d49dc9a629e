package com.elranix.dbp.persistence.specification;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.UserDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on user rows, on a field of UserDbo named as in the entity.
 */
public class UserSpecification implements Specification<UserDbo> {

    private final SearchCriteria criteria;

    public UserSpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<UserDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, builder);
    }
}
