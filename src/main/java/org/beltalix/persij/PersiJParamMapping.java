/*
 * Carries a target implementation class, the exact constructor arguments for it, and an id matched
 * against customParamMappingId.
 */
package org.beltalix.persij;

public final class PersiJParamMapping
{
	private Class type;
	private Object[] params;
	private int paramMappingId;
	
	/**
	 * Id -1 matches constructors annotated without an explicit customParamMappingId.
	 */
	public PersiJParamMapping(Class type, Object... params)
	{
		this(-1, type, params);
	}
	
	public PersiJParamMapping(int paramMappingId, Class type, Object... params)
	{
		this.type = type;
		this.params = params;
		this.paramMappingId = paramMappingId;
	}
	
	public final Class getType()
	{
		return type;
	}
	
	public final Object[] getParams()
	{
		return params;
	}
	
	public final int getParamMappingId()
	{
		return paramMappingId;
	}
}
