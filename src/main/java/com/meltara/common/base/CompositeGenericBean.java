/*
 * Groups several GenericBean instances by array position so that one row or one request can fill
 * them all, and a chosen list of their fields can be rendered as SQL select columns or as a
 * separated text line. Selections are held as two parallel rows: row 0 holds bean indices and row
 * 1 holds field indices, so entry N is the pair (fieldIds[0][N], fieldIds[1][N]). The
 * request-based fill methods fill every bean and then build that stored selection from the
 * EntityIds and FieldIds parameters.
 */
package com.meltara.common.base;

import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class CompositeGenericBean {

	/**
	 * Every bean index in a selection refers to a position in this array.
	 */
	private GenericBean[] genericBeans;

	//this array stores the field ids from each genericBean
	//[beanId]
	//[fieldId]
	private int[][] fieldIds;

	public CompositeGenericBean(GenericBean[] pGenericBeans) {
		genericBeans = pGenericBeans;
	}

	/**
	 * Maps each comma-separated EntityIds key to the position of the bean whose message code or
	 * actual message code equals it, and leaves -1 if none matches; when several beans match, the
	 * last one wins. Example: keys "A,B" with beans [B, A] and FieldIds "3,0" give {{1,0},{3,0}}.
	 */
	public void setFieldIds(CommandRequest pRequest) {

		String lEntityIds = pRequest.getParameter("EntityIds");
		String lFieldIds = pRequest.getParameter("FieldIds");

		fieldIds = new int[2][];
		String[] lEntityKeys = CommonUtilities.splitString(lEntityIds, ",");
		fieldIds[1] = CommonUtilities.splitStringAsInt(lFieldIds, ",");

		int lCount = lEntityKeys.length;
		fieldIds[0] = new int[lCount];
		Arrays.fill(fieldIds[0], -1);

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			for (int lBPtr = 0; lBPtr < genericBeans.length; lBPtr++) {
				if (genericBeans[lBPtr].getMessageCode().equals(lEntityKeys[lPtr]) ||
					genericBeans[lBPtr].getActualMessageCode().equals(lEntityKeys[lPtr])) {
					fieldIds[0][lPtr] = lBPtr;
				}
			}
		}

	}

	public void setFieldIds(HttpServletRequest pRequest) {

		String lEntityIds = pRequest.getParameter("EntityIds");
		String lFieldIds = pRequest.getParameter("FieldIds");

		fieldIds = new int[2][];
		String[] lEntityKeys = CommonUtilities.splitString(lEntityIds, ",");
		fieldIds[1] = CommonUtilities.splitStringAsInt(lFieldIds, ",");

		int lCount = lEntityKeys.length;
		fieldIds[0] = new int[lCount];
		Arrays.fill(fieldIds[0], -1);

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			for (int lBPtr = 0; lBPtr < genericBeans.length; lBPtr++) {
				if (genericBeans[lBPtr].getMessageCode().equals(lEntityKeys[lPtr]) ||
					genericBeans[lBPtr].getActualMessageCode().equals(lEntityKeys[lPtr])) {
					fieldIds[0][lPtr] = lBPtr;
				}
			}
		}

	}

	/**
	 * The array is stored without copying and must use the two-row pair layout.
	 */
	public void setFieldIds(int[][] pFieldIds) {
		fieldIds = pFieldIds;
	}

	public int[][] getFieldIds() {
		return fieldIds;
	}

	public void fill(ResultSet pResultSet) throws SQLException {
		int lCount = genericBeans.length;
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			genericBeans[lPtr].fill(pResultSet);
		}
	}

	/**
	 * Here pFieldIds is indexed by bean, so pFieldIds[i] lists the fields loaded into bean i.
	 */
	public void fill(ResultSet pResultSet, int[][] pFieldIds) throws SQLException {
		int lCount = genericBeans.length;
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			genericBeans[lPtr].fill(pResultSet, pFieldIds[lPtr]);
		}
	}

	public String getSelectColumnsClause() {
		return getSelectColumnsClause(fieldIds);
	}

	public String getSelectColumnsClause(int[][] pFieldIds) {
		StringBuffer lSelectColumnsClause = new StringBuffer();
		// When there is no selection, the method returns "*". Example: {{0,1},{2,0}} yields field
		// name 2 of bean 0, a comma, and then field name 0 of bean 1.
		int lCount = (pFieldIds == null) ? 0 : pFieldIds[0].length;
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			if (lSelectColumnsClause.length() > 0) {
				lSelectColumnsClause.append(",");
			}
			int lEntityId = pFieldIds[0][lPtr];
			int lFieldId = pFieldIds[1][lPtr];
			lSelectColumnsClause.append(genericBeans[lEntityId].getFieldNames()[lFieldId]);
		}
		return lSelectColumnsClause.length() > 0 ? lSelectColumnsClause.toString() : "*";
	}

	/**
	 * The bean clauses are joined in array order with no separator added between them.
	 */
	public String getSQLFilterClause() {
		StringBuffer lFilterClause = new StringBuffer();
		int lCount = genericBeans.length;
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			lFilterClause.append(genericBeans[lPtr].getSQLFilterClause());
		}
		return lFilterClause.toString();
	}

	public String getAsStringWoHeader(UserFormatsBean pUserFormatsBean,
									  String pColumnSeparator) {
		return getAsStringWoHeader(pUserFormatsBean, pColumnSeparator, fieldIds);
	}

	public String getAsStringWoHeader(UserFormatsBean pUserFormatsBean,
									  String pColumnSeparator,
									  int[][] pFieldIds) {

		StringBuffer lMessage = new StringBuffer();
		// A null selection returns an empty string, and separators go only between values.
		int lCount = (pFieldIds == null) ? 0 : pFieldIds[0].length;
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			if (lPtr > 0) {
				lMessage.append(pColumnSeparator);
			}
			int lEntityId = pFieldIds[0][lPtr];
			int lFieldId = pFieldIds[1][lPtr];
			lMessage.append(genericBeans[lEntityId].getFieldForDisplay(lFieldId, pUserFormatsBean));
		}
		return lMessage.toString();

	}

	/**
	 * Collects the field indices paired with pBeanIndex, in selection order, and returns null
	 * rather than an empty array when none match. Example: {{0,1,0},{4,2,7}} with index 0 gives
	 * {4,7}.
	 */
	public int[] getFieldIdsForBean(int[][] pFieldIds, int pBeanIndex) {

		ArrayList<Integer> lFieldIds = new ArrayList<Integer>();
		int[] lRetFieldIds = null;

		int lCount = pFieldIds[0].length;
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			int lEntityId = pFieldIds[0][lPtr];
			int lFieldId = pFieldIds[1][lPtr];
			if (lEntityId == pBeanIndex) {
				lFieldIds.add(lFieldId);
			}
		}

		if (lFieldIds.size() > 0) {
			lRetFieldIds = new int[lFieldIds.size()];
			for (int lPtr = 0; lPtr < lFieldIds.size(); lPtr++) {
				lRetFieldIds[lPtr] = lFieldIds.get(lPtr).intValue();
			}
			return lRetFieldIds;
		} else {
			return lRetFieldIds;
		}
	}

	// getters and setters

	public GenericBean[] getGenericBeans() {
		return genericBeans;
	}

	public void setGenericBeans(GenericBean[] pGenericBeans) {
		genericBeans = pGenericBeans;
	}

	/**
	 * The selection is rebuilt from the same request after the beans are filled, which replaces
	 * any stored fieldIds.
	 */
	public void fill(HttpServletRequest pRequest,
					 String pSuffix,
					 UserFormatsBean pUserFormatsBean) {

		int lCount = genericBeans.length;
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			genericBeans[lPtr].fill(pRequest, pSuffix, pUserFormatsBean);
		}
		setFieldIds(pRequest);
	}

	public void fill(CommandRequest pRequest,
					 String pSuffix,
					 UserFormatsBean pUserFormatsBean) {

		int lCount = genericBeans.length;
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			genericBeans[lPtr].fill(pRequest, pSuffix, pUserFormatsBean);
		}
		setFieldIds(pRequest);
	}

	/**
	 * With null ids, each whole bean is copied from the same position in the source; otherwise
	 * only the listed pairs are copied, each from the same bean index.
	 */
	public void copyFrom(CompositeGenericBean pCompositeGenericBean,
						 int[][] pFieldIds) {

		if (pFieldIds == null) {
			for (int lPtr = 0; lPtr < genericBeans.length; lPtr++) {
				genericBeans[lPtr].copyFrom(pCompositeGenericBean.getGenericBeans()[lPtr], null);
			}
		} else {
			int lCount = pFieldIds[0].length;
			for (int lPtr = 0; lPtr < lCount; lPtr++) {
				int lEntityId = pFieldIds[0][lPtr];
				int lFieldId = pFieldIds[1][lPtr];
				genericBeans[lEntityId].setField(pCompositeGenericBean.getGenericBeans()[lEntityId].getField(lFieldId), lFieldId);
			}
		}

	}

}
