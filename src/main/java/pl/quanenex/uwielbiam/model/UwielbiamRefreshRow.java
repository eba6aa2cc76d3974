/*
 * Abstract row type that adds nothing to the RefreshRow it extends.
 */
package pl.quanenex.uwielbiam.model;

import pl.renvivo.extended_library.refresh.RefreshRow;

abstract public class UwielbiamRefreshRow extends RefreshRow  {


}
