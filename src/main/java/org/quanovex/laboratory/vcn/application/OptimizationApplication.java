/*
 * Serializable bean that carries one optimization's data: five x/y points, a CO2 knowledge count,
 * spreadsheet bytes and the solution's name, and the decision figures. Lombok generates a getter
 * and setter for every field.
 */
package org.quanovex.laboratory.vcn.application;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OptimizationApplication implements Serializable {

	private static final long serialVersionUID = 1L;

	private long co2ManagedKnowledge;
	private float x0;
	private float y0;
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	private float x3;
	private float y3;
	private float x4;
	private float y4;
	private byte[] excelSolution;
	private byte[] excelAnalysis;
	private String excelSolutionName;
	/**
	 * Only this decision figure is numeric; the rest are kept as text.
	 */
	private double realCalculatedEmissions;
	private String theoreticalOptimalSequence;
	private String theoreticalOptimalDistance;
	private String theoreticalCalculatedEmissions;
	private String realSequence;
	private String realDistance;
}
