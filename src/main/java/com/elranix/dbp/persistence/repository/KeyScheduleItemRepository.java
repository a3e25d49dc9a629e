package com.elranix.dbp.persistence.repository;

import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Items link a key to a key schedule. findFirstByKeyIdAndKeyScheduleId returns one match even when
 * several items pair the same key and schedule, and null when none do. findAllByKeyId returns an
 * empty list, not null, when the key has no items.
 */
public interface KeyScheduleItemRepository extends JpaRepository<KeyScheduleItemDbo, Integer>, JpaSpecificationExecutor<KeyScheduleItemDbo> {

    /**
     * Search for first key schedule item by Key ID and Key Schedule ID
     *
     * @param keyId
     * @param keyScheduleId
     * @return Found key schedule item
     */
    KeyScheduleItemDbo findFirstByKeyIdAndKeyScheduleId(String keyId, int keyScheduleId);

    /**
     * Delete key schedule item by Key Schedule Item ID
     *
     * @param keyScheduleItemId
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM KeyScheduleItemDbo k WHERE k.keyScheduleItemId = ?1")
    void deleteByKeyScheduleItemId(int keyScheduleItemId);

    /**
     * Get key schedule items by key schedule item IDs
     *
     * @param keyScheduleItemIds
     * @return Found key schedule items
     */
    @Query("SELECT k FROM KeyScheduleItemDbo k WHERE k.keyScheduleItemId IN ?1")
    List<KeyScheduleItemDbo> findByKeyScheduleItemIds(List<Integer> keyScheduleItemIds);

    /**
     * Search for key schedule items by key schedule IDs
     *
     * @param keyScheduleId
     * @return Found key schedule item(s)
     */
    @Query("SELECT k FROM KeyScheduleItemDbo k WHERE k.keyScheduleId IN ?1")
    List<KeyScheduleItemDbo> findByKeyScheduleIds(List<Integer> keyScheduleId);

    /**
     * Search for key schedule item by Key ID
     *
     * @param keyId
     * @return Found Key Schedule Item
     */
    List<KeyScheduleItemDbo> findAllByKeyId(String keyId);

}
