/*
 * Six display strings for box types; getBoxType picks one from a BoxSummary's contingent and owner
 * bit and returns the text, not the constant.
 */
package de.zalritro.idgard.dto;

@SuppressWarnings("unused")
public enum BoxType {
    Green_Guest("Green guest"),
    Green_Owner("Green Owner"),

    Blue_Guest("Blue Grest"),
    Blue_Owner("Blue Owner"),

    Transitional_Guest("Transitional Guest"),
    Transitional_Owner("Transitional Owner");

    private String name;

    BoxType(final String name) {
        this.name = name;
    }

    public String getValue() {
        return this.name;
    }


    public static String getBoxType(final BoxSummary boxSummary){
        // Contingent above 0 gives Blue and 0 gives Green, then the owner bit picks Guest or
        // Owner; a negative contingent matches no earlier branch and yields Green Owner even
        // without the owner bit, e.g. contingent -1 with flag 0.
        final int DOCUMENTS_10GB = 0;

        int cont   = boxSummary.getContingent();
        boolean isOwner = BoxFlags.isOwner(boxSummary.getFlag());

        if (cont > DOCUMENTS_10GB && !isOwner){
            return BoxType.Blue_Guest.getValue();
        }
        else if (cont > DOCUMENTS_10GB && isOwner){
            return BoxType.Blue_Owner.getValue();
        }
        else if (cont == DOCUMENTS_10GB && !isOwner){
            return BoxType.Green_Guest.getValue();
        }else{
            return BoxType.Green_Owner.getValue();
        }
    }
}
