package com.elranix.dbp.persistence.converter;

/**
 *
 * Defines a contract that must be implemented by all dto/dbo converters
 *
 *
 * @param <A>
 *         DBO type.
 * @param <B>
 *         DTO type.
 */
public abstract class ConverterBase<A, B> {

	/**
	 * Converts DTO to DBO.
	 *
	 * @param dto
	 *         DTO that has the object properties
	 * @return DBO instance containing object properties.
	 */
	public abstract A toDBOInstance(B dto);
	
	/**
	 * Converts DBO to DTO.
	 *
	 * @param dbo
	 *         DBO that has the object properties
	 * @return DTO instance containing object properties.
	 */
	public B toDTOInstance(A dbo){ return toDTOInstance(dbo, null); };

	/**
	 * Converts DBO to a DTO by overriding values of existing DTO instance.
	 *
	 * @param dbo
	 *         DBO that has the object properties
	 * @param dto
	 *         DTO instance
	 * @return DTO instance containing object properties.
	 */
	public abstract B toDTOInstance(A dbo, B dto);

	/**
	 * Converts DTO to DBO by overriding values of existing DBO instance.
	 *
	 * @param dto
	 *         DTO instance containing updated object properties
	 * @param dbo
	 *         The DBO instance which needs to be updated with the updated object properties
	 * @return DBO instance containing updated object properties.
	 */
	public abstract A updateDBOIntance(B dto, A dbo);

}
