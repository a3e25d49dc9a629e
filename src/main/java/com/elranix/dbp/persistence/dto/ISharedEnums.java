/*
 * Groups two nested enums, eDistro and eJobStatus, shared through one interface.
 */
package com.elranix.dbp.persistence.dto;

public interface ISharedEnums {

    enum eDistro {
        UNKNOWN,
        GUINNUX,
        ELMOS;
    }

    enum eJobStatus {

        CREATED,
        BUSY,
        COMPLETED,
        FAILED
    }
}
